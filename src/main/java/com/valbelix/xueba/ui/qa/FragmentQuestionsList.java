/*
 * Shows a pull-to-refresh list of one user's questions, either asked or answered, chosen by the
 * "extra_type" argument. onCreate reads the type and user id, and onAdapterReady fills the adapter
 * from the local cache before it triggers a delayed pull refresh. refresh and onLoadFinished each
 * start a QuestionListTask, which fetches a page from the server, parses the questions and saves
 * them for types 1 and 3. The task hands the list to a callback. The two task fields, dataSource
 * and cachedSource, guard each other so that only one request runs at a time.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.adapter.QuestionAdapter;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的提问列表
 */
public class FragmentQuestionsList extends FragmentPullToRefreshListBase {

	ListFootView footView;
	private EmptyView emptyView;

	/**
	 * 列表类型
	 */
	protected int listType = 1;
	// 用户ID
	protected String userId = null;
	protected boolean hasMore = true;

	/**
	 * Type 1 reads the message DAO's cached questions under key 1 and type 3 under key 2. Any
	 * other type returns null, so onAdapterReady shows nothing before the first load.
	 */
	protected List getCachedQuestions() {
		List result = null;
		if(listType == 1) {
			result = DaoProvider.getMessageDao(context).getQuestions(1);
		} else if(listType == 3) {
			result = DaoProvider.getMessageDao(context).getQuestions(2);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// A missing "extra_type" falls back to 2, which fetches the user's asked questions but
		// never reads or writes the cache. The fragment must be created with an arguments bundle,
		// because a null from getArguments() would throw here.
		listType = bundle.getInt("extra_type", 2);
		userId = bundle.getString("extra_uid");
	}

	@Override
	protected void onListConfigured() {
		super.onListConfigured();
		footView = new ListFootView(context);
		listView.addFooterView(footView);
	}

	@Override
	protected void onAdapterReady() {
		super.onAdapterReady();
		emptyView = new EmptyView(context);
		pullToRefreshList.setEmptyView(emptyView);
		// Cached rows are shown at once so the list is not empty while the delayed pull refresh
		// starts the network load.
		List cache = getCachedQuestions();
		if (cache != null) {
			adapter.refresh(cache);
		}
		UiUtil.refreshDelayed(pullToRefreshList);
		applySkin();
	}
	
	private void applySkin() {
		
		// Each binder maps a view id to a theme attribute. contentView gets the page background,
		// and the list rows get their item colours and selectors.
		ThemeAttrBinder contentViewBinder = new ThemeAttrBinder((ViewGroup) contentView);
		contentViewBinder.setBackgroundColor(R.id.listview, R.attr.page_background_color);
		
		ThemeAttrBinder listViewBinder = new ThemeAttrBinder(listView);
		listViewBinder.setBackgroundColor(R.id.item_question_linear, R.attr.item_list_bg_color);
		listViewBinder.setTextColor(R.id.item_question_content, R.attr.item_text_color);
		listViewBinder.setBackgroundColor(R.id.item_post_divide, R.attr.dividing_line_color);
		listViewBinder.setBackgroundColor(R.id.ll_qa_bottom_bg, R.attr.item_head_bottom_bg);
		listViewBinder.setBackgroundDrawable(R.id.item_question_comment, R.attr.item_head_selector);
		listViewBinder.setBackgroundDrawable(R.id.item_question_reply, R.attr.item_head_selector);

		// The combined binders are stored in themeApplier, a field of the base class.
		themeApplier = new ThemeBuilder(this).addSetter(contentViewBinder).addSetter(listViewBinder).build();
		
	}

	@Override
	protected BaseListAdapter createAdapter() {
		return new QuestionAdapter(context, 1);
	}

	@Override
	protected void refresh() {
		// Starts a first-page load (lastId null) only when neither this task nor the paging task
		// is running, so the two requests never overlap.
		if ((dataSource == null || !dataSource.isRunning())
				&& (cachedSource == null || !cachedSource.isRunning())) {
			dataSource = new QuestionListTask(context, null);
			dataSource.setCallback(new QuestionsListLoadCallback(this));
			dataSource.execute(new Void[0]);
		}
	}

	@Override
	protected void onLoadFinished() {
		// The paging cursor is the id of the last Question in the adapter. For example, a last
		// item with id 1234 requests the page after "1234". An empty adapter, or a last item that
		// is not a Question, leaves lastId null and asks for the first page again.
		if (hasMore && (dataSource == null || !dataSource.isRunning())
				&& (cachedSource == null || !cachedSource.isRunning())) {
			String lastId = null;
			if (adapter.getCount() > 0) {
				Object object = ((QuestionAdapter) adapter).getItemAt(adapter
						.getCount() - 1);
				if (object instanceof Question) {
					Question question = (Question) object;
					logger.debug(Long.valueOf(question.questionId));
					lastId = String.valueOf(question.questionId);
				}
			}
			cachedSource = new QuestionListTask(context, lastId);
			cachedSource.setCallback(new QuestionsListRefreshCallback(this));
			cachedSource.execute(new Void[0]);
		}
	}

	/**
	 * Background request for one page of the user's questions; a null lastId means the first page.
	 */
	class QuestionListTask extends BaseApiTask {
		private String lastId;

		public QuestionListTask(Context context, String lastId) {
			super(context);
			this.lastId = lastId;
		}

		@Override
		protected Object doInBackground() {
			return fetchQuestions();
		}

		protected ApiResult fetchQuestions() {
			ApiResult result;
			QuestionApi questionApi = new QuestionApi(context);
			try {
				HttpResponse response = null;
				// Types 1 and 2 ask for questions the user posted, and types 3 and 4 for questions
				// the user answered. Any other value leaves response null, which is reported as
				// result code 1.
				switch (listType) {
				case 1:
				case 2:
					response = questionApi.getUserQuestions(userId, lastId);
					break;
				case 3:
				case 4:
					response = questionApi.getUserAnsweredQuestions(userId,
							lastId);
					break;
				}
				if (response == null) {
					result = ApiResult.of(1);
				} else {
					JSONObject r = response.getJsonObject();
					// A null from parseResponse is treated as success and the body is parsed;
					// otherwise its result is returned as is.
					result = parseResponse(r);
					if (result == null) {
						JSONObject data = r.getJSONObject("data");
						JSONArray array = data.getJSONArray("questions");
						int len = array.length();
						List list = new ArrayList(len);
						Question question;
						for (int i = 0; i < len; i++) {
							JSONObject object = array.optJSONObject(i);
							// The second Question argument is 1 for type 1, 2 for type 3 and -1
							// for every other type.
							switch (listType) {
							case 1:
								question = new Question(object, 1);
								break;
							case 3:
								question = new Question(object, 2);
								break;
							default:
								question = new Question(object, -1);
							}
							if (question != null) {
								list.add(question);
							}
						}
						// Only types 1 and 3 are saved. The last argument is true only for the
						// first page, when lastId is null.
						switch (listType) {
						case 1:
							DaoProvider.getMessageDao(context).saveQuestions(list, 1, lastId == null);
							break;
						case 3:
							DaoProvider.getMessageDao(context).saveQuestions(list, 2, lastId == null);
							break;
						}
						result = ApiResult.of(0, null, list);
					}
				}
			} catch (Exception e) {
				// Any exception, including a missing "data" or "questions" key, turns into result
				// code 1.
				e.printStackTrace();
				result = ApiResult.of(1);
			}
			return result;
		}
	}
	
	/**
	 * Only types 1 and 3 set their own empty-list text; other types keep whatever EmptyView shows
	 * by default.
	 */
	final void updateEmptyText() {
		if(listType == 1) {
			emptyView.setText(R.string.empty_text_my_question);
		}else if(listType == 3) {
			emptyView.setText(R.string.empty_text_my_answer);
		}
	}

}
