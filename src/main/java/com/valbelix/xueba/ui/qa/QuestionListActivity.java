/*
 * Main homework Q&A screen: a pull-to-refresh list of questions filtered by grade and course, with
 * a forum header, a filter panel, an unread badge and title actions. onCreate loads the stored
 * forum, builds the views and logs analytics. initViews starts the pinned-question load from local
 * storage, reloads categories when they are stale and starts an info task. Both refresh and
 * load-more run ForumQuestionsTask, which fetches a page, updates the forum and pinned items on
 * the first page and caches the questions. refreshTask and loadMoreTask guard each other so only
 * one runs, and callback classes that take this activity deliver results to the UI.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.QuestionAdapter;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.config.QaCategoryManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.PinnedItem;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.task.ExpInfoTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.ForumSyncTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.circle.BaseForumActionActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.QaSelectView;
import com.valbelix.xueba.view.TagView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业问答
 * 
 */
public class QuestionListActivity extends BaseForumActionActivity implements
		View.OnClickListener {

	protected Forum forum;
	protected View headerView;
	// 圈子头像
	protected CircleImageView circleIcon;
	// 学霸圈名称
	protected TextView circleName;
	// 学霸圈内容
	protected TextView circleContent;
	// 加入圈子
	protected ImageView followButton;

	protected TagView studyArrow;
	protected TextView titleView;
	protected TextView unreadView;
	PullToRefreshListView pullListView;
	ListView contentList;
	QuestionAdapter adapter;
	private QaSelectView selectView;

	ListFootView footerView;
	int gradeId;
	int courseId;

	/* 刷新列表的异步任务 */
	private BaseApiTask refreshTask;
	/* 加载更多的异步任务 */
	private BaseApiTask loadMoreTask;
	
	/* 信息 */
	private ExpInfoTask infoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The forum comes from the local database and may be null; updateHeader then hides the
		// header. A first-page ForumQuestionsTask replaces it with the server's copy when the
		// response carries one.
		forum = DaoProvider.getCircleDao(this).getForum(9999);
		// The theme must be set before initViews calls setContentView.
		setTheme(ThemeManager.getInstance(QuestionListActivity.this)
				.getThemeResId());
		initViews();
		// When the launching intent has no "extra_from", the analytics source is recorded as "其他".
		String from = getIntent().getStringExtra("extra_from");
		if (from == null) {
			from = "其他";
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("来源", from);
		Analytics.onEvent(this, "qa_list", map);
		HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("forum", "作业问答");
		Analytics.onEvent(this, "click_forum", map2);

		// The flag is written before the dialog is shown, so the shortcut prompt appears only on
		// the first launch, whichever button is pressed.
		if (!PreferenceHelper.getInstance(this).getBoolean("qa_shortcut", false)) {
			PreferenceHelper.getInstance(this).putBoolean("qa_shortcut", true);
			DialogUtils.showTwoButtonHintRes(this,
					R.string.dialog_shortcut_btn_ok,
					R.string.dialog_shortcut_btn_cancel,
					R.string.dialog_shortcut_title,
					R.string.dialog_shortcut_qa,
					new QuestionListShareListener(this));
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_question_list);

		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		pullListView.setPullToRefreshOverScrollEnabled(false);
		pullListView.setScrollingWhileRefreshingEnabled(true);
		pullListView
				.setOnRefreshListener(new QuestionListRefreshListener(this));
		contentList = pullListView.getRefreshableView();
		contentList.setOnScrollListener(new QuestionListScrollListener(this));
		initHeader();
		initFooter();
		titleView = (TextView) findViewById(R.id.title_txt);
		studyArrow = (TagView) findViewById(R.id.tagview_study_arrow);
		studyArrow.setAnimation(R.anim.water_wave_anim_arrow);
		findViewById(R.id.title_txt_layout).setOnClickListener(this);
		// The guide flag defaults to true. Once the title is tapped it is stored as false, and the
		// arrow stays hidden on later launches.
		if (!PreferenceHelper.getInstance(this).getBoolean("guide_click_qa", true)) {
			studyArrow.clearAnimations();
			studyArrow.setVisibility(View.INVISIBLE);
		}
		unreadView = (TextView) findViewById(R.id.msg_text_chat);
		adapter = new QuestionAdapter(this, 0);
		contentList.setAdapter(adapter);

		selectView = (QaSelectView) findViewById(R.id.item_comment_top);
		selectView.setSelectedListener(new QuestionListSelectListener(this));
		// The title label is built from the filter view's starting grade and course, the same ids
		// the question tasks use.
		gradeId = selectView.getGradeId();
		courseId = selectView.getCourseId();
		titleView.setText(QaCategoryManager.getInstance(this).getFilterLabel(
				this, gradeId, courseId));

		// Categories are reloaded when the stored time is more than 24 * 3600 * 1000 = 86,400,000
		// ms (one day) away from now. A missing key defaults to 0, so the load happens on first
		// run. Math.abs also covers a clock set backwards.
		if (Math.abs(PreferenceHelper.getInstance(this).getLong("channel_update_time",
				0L)
				- System.currentTimeMillis()) > 24 * 3600 * 1000) {
			new CategoryLoadTask(this).execute(new Void[0]);
		}

		// Loads the cached questions and pinned items in the background. onTopsLoaded then
		// triggers a delayed pull refresh.
		new TopQuestionsTask().execute(new Void[0]);
		updateHeader();
		updateUnreadCount();

		// The counter is raised each time the views are built, which happens once per onCreate.
		int qaCount = PreferenceHelper.getInstance(this).getInt("qa_count", 0);
		PreferenceHelper.getInstance(this).putInt("qa_count", qaCount + 1);
		loadInfo();
		applyTheme();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The arrow animation restarts only while the guide has not been dismissed. The unread
		// badge is re-read on every resume so it reflects messages read elsewhere.
		if (PreferenceHelper.getInstance(this).getBoolean("guide_click_qa", true)) {
			studyArrow.restartAnimations();
		}
		updateUnreadCount();
	}

	private void initHeader() {
		// The header is inflated against the list without attaching, then added as a header view.
		// initViews calls this before setAdapter, because on older Android versions addHeaderView
		// throws once an adapter is set.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.item_question_circle_head, contentList, false);
		circleIcon = (CircleImageView) headerView
				.findViewById(R.id.item_circle_icon);
		circleName = (TextView) headerView.findViewById(R.id.item_circle_name);
		circleContent = (TextView) headerView
				.findViewById(R.id.item_circle_content);
		followButton = (ImageView) headerView.findViewById(R.id.imageview);

		followButton.setOnClickListener(new QuestionListFilterClickListener(this));

		contentList.addHeaderView(headerView);
	}
	
	public void applyTheme() {// 载入皮肤的id
		ThemeAttrBinder  headerViewBinder= new ThemeAttrBinder((ViewGroup)headerView);
		headerViewBinder.setBackgroundDrawable(R.id.item_post_head, R.attr.item_background_drawable);
		
		ThemeAttrBinder listViewBinder = new ThemeAttrBinder(contentList);
		listViewBinder.setBackgroundColor(R.id.item_question_divide_up, R.attr.dividing_line_color);
		listViewBinder.setBackgroundColor(R.id.item_question_linear, R.attr.item_list_bg_color);
		listViewBinder.setTextColor(R.id.item_question_content, R.attr.item_text_color);
		listViewBinder.setBackgroundColor(R.id.item_post_divide, R.attr.dividing_line_color);
		listViewBinder.setBackgroundColor(R.id.ll_qa_bottom_bg, R.attr.item_head_bottom_bg);
		listViewBinder.setBackgroundDrawable(R.id.item_question_comment, R.attr.item_head_selector);
		listViewBinder.setBackgroundDrawable(R.id.item_question_reply, R.attr.item_head_selector);
		
		ThemeAttrBinder selectViewBinder  =new ThemeAttrBinder(selectView);
		selectViewBinder.setBackgroundColor(R.id.item_comment_top_linear, R.attr.page_background_color);
		
		// The title bar and list get their background colours here, and the header, list-row and
		// filter-panel binders are joined into one applier.
		themeApplier = new ThemeBuilder(this).backgroundColor(
				R.id.title, R.attr.title_background_color).backgroundColor(
				R.id.listview, R.attr.page_background_color).addSetter(headerViewBinder)
				.addSetter(listViewBinder).addSetter(selectViewBinder).build();
	}

	@Override
	protected void onJoinStart() {
		// The header is redrawn as soon as a join starts, so the follow icon changes without
		// waiting for the request.
		updateHeader();
	}

	@Override
	protected void onQuitStart() {
		updateHeader();
	}

	private void initFooter() {
		footerView = new ListFootView(this);
		contentList.addFooterView(footerView);
	}

	/**
	 * 更新圈子信息
	 */
	final void updateHeader() {
		// With no forum the header is made INVISIBLE, so it keeps its space in the list.
		if (forum == null) {
			headerView.setVisibility(View.INVISIBLE);
		} else {
			headerView.setVisibility(View.VISIBLE);
			// 显示信息
			if (!TextUtils.isEmpty(forum.pic)) {
				ImageLoaderUtil.displayImage(forum.pic, circleIcon);
			}
			circleName.setText(forum.name);
			if (forum.intro != null) {
				circleContent.setText(forum.intro);
			}
			// The joined state for this forum id picks the icon: remove when joined, add when not.
			if (DaoProvider.getCircleDao(this).isJoined(1,
					forum.forumId)) {
				followButton.setImageResource(R.drawable.ic_circle_delete);
			} else {
				followButton.setImageResource(R.drawable.ic_circle_add);
			}
		}
	}

	/**
	 * 显示未读数
	 */
	final void updateUnreadCount() {
		int questionCount = MessageCountManager
				.getInstance(QuestionListActivity.this).getQuestionCount();
		// A count of zero or less hides the badge, and any positive count is formatted by
		// formatUnreadBadge.
		if (questionCount > 0) {
			unreadView.setText(StringUtils.formatUnreadBadge(questionCount));
			unreadView.setVisibility(View.VISIBLE);
		} else {
			unreadView.setVisibility(View.GONE);
		}
	}

	/**
	 * 标题，返回按钮
	 * 
	 * @param v
	 */
	public void clickTitleBack(View v) {
		finish();
	}

	/**
	 * 标题，添加内容按钮
	 * 
	 * @param v
	 */
	public void clickTitleAddQuestion(View v) {
		// Posting a question needs a valid session; without one only the login hint is shown.
		if (AccountManager.getInstance(this).isSessionValid()) {
			startActivity(new Intent(this, AddQuestionActivity.class));
			overridePendingTransition(R.anim.activity_in_from_bottom,
					R.anim.activity_stay);
		} else {
			DialogUtils.showLoginHint(this);
		}
	}

	/**
	 * 消息
	 * 
	 * @param v
	 */
	public void clickTitleMessage(View v) {
		if (AccountManager.getInstance(this).isSessionValid()) {
			startActivity(new Intent(this, MessageQaListActivity.class));
		} else {
			DialogUtils.showLoginHint(this);
		}
	}

	/**
	 * 获取置顶内容
	 * 
	 * @return
	 */
	public List getTopQuestions() {
		// Parses the "qa_tops" string that ForumQuestionsTask saves on first-page loads. A missing
		// or empty value, or JSON that fails to parse, gives an empty list. Entries that are not
		// objects are skipped.
		List list = new ArrayList();
		String content = PreferenceHelper.getInstance(this).getString("qa_tops", null);
		if (!TextUtils.isEmpty(content)) {
			try {
				JSONArray jsonArray = new JSONArray(content);
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject object = jsonArray.optJSONObject(i);
					if (object != null) {
						list.add(new PinnedItem(object));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public void onBackPressed() {
		// Back closes an expanded filter panel first and leaves the screen only when the panel is
		// closed.
		if (selectView.isExpanded()) {
			selectView.toggle();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_txt_layout:
			// 隐藏小指引
			PreferenceHelper.getInstance(this).putBoolean("guide_click_qa", false);
			studyArrow.clearAnimations();
			studyArrow.setVisibility(View.GONE);
			selectView.toggle();
			break;
		}
	}
	
	/**
	 * 加载信息
	 */
	public void loadInfo() {
		// Only one info task runs at a time; a call while one is running is ignored.
		if(this.infoTask == null || !this.infoTask.isRunning()) {
			this.infoTask = new ExpInfoTask(this);
			this.infoTask.setCallback(new QuestionPromptCallback(this));
			this.infoTask.execute(new Void[0]);
		}
	}

	public void refreshQuestions() {
		// Refresh asks for the first page (lastId null) with refresh set to true. It is skipped
		// while either task is running.
		if ((refreshTask == null || !refreshTask.isRunning())
				&& (loadMoreTask == null || !loadMoreTask.isRunning())) {
			refreshTask = new ForumQuestionsTask(this, gradeId, courseId, null,
					true);
			refreshTask.setCallback(new QuestionListLoadCallback(QuestionListActivity.this));
			refreshTask.execute(new Void[0]);
		}
	}

	public void loadMoreQuestions() {
		if ((refreshTask == null || !refreshTask.isRunning())
				&& (loadMoreTask == null || !loadMoreTask.isRunning())) {
			// The cursor is the id of the last Question in the adapter; for example, last id 5678
			// requests the page after "5678". An empty adapter leaves lastId null and fetches the
			// first page, still with refresh false.
			String lastId = null;
			if (adapter.getCount() > 0) {
				Object object = adapter.getItemAt(adapter.getCount() - 1);
				if (object instanceof Question) {
					lastId = String.valueOf(((Question) object).questionId);
				}
			}
			loadMoreTask = new ForumQuestionsTask(this, gradeId, courseId,
					lastId, false);
			loadMoreTask.setCallback(new QuestionListMoreCallback(this));
			loadMoreTask.execute(new Void[0]);
		}
	}

	/**
	 * Reads the questions cached under key 0, which ForumQuestionsTask writes, off the main
	 * thread.
	 */
	class TopQuestionsTask extends ApiRequest {

		@Override
		protected void onPostExecute(Object result) {
			onTopsLoaded((List) result);
		}

		@Override
		protected Object doInBackground() {
			return fetchTops();
		}

		protected List fetchTops() {
			return DaoProvider.getMessageDao(QuestionListActivity.this).getQuestions(0);
		}

		protected void onTopsLoaded(List result) {
			// The overridden onPostExecute delegates here, so the parent's onPostExecute is called
			// from this method instead.
			super.onPostExecute(result);
			if (adapter != null) {
				// The adapter receives the cached questions together with the pinned items parsed
				// from preferences.
				adapter.refresh(result, getTopQuestions());
			}
			UiUtil.refreshDelayed(pullListView);
		}
	}

	class ForumQuestionsTask extends BaseApiTask {
		private int gradeId;
		private int courseId;
		private String lastId;
		private boolean refresh = false;

		public ForumQuestionsTask(Context context, int gradeId, int courseId,
				String lastId, boolean refresh) {
			super(context);
			this.gradeId = gradeId;
			this.courseId = courseId;
			this.refresh = refresh;
			this.lastId = lastId;
			this.setShowMessage(true);
		}

		@Override
		protected Object doInBackground() {
			return fetchQuestions();
		}

		protected ApiResult fetchQuestions() {
			ApiResult result;
			// Without a network connection the task returns code 2 before any request, which keeps
			// it apart from code 1 for failures.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				return ApiResult.of(2);
			}
			// Only a refresh syncs the forum counts, and it does so on the background thread
			// before the question request.
			if (refresh) {
				ForumSyncTask.syncForumCounts(context);
			}
			QuestionApi questionApi = new QuestionApi(context);
			try {
				HttpResponse response = questionApi.getQuestions(gradeId,
						courseId, lastId, "id");
				if (response == null) {
					result = ApiResult.of(1);
				} else {
					JSONObject r = response.getJsonObject();
					result = parseResponse(r);
					if (result == null) {
						JSONObject data = r.getJSONObject("data");
						// On the first page the forum is replaced from the response when present;
						// the header shows it the next time updateHeader runs.
						if (lastId == null && data.has("forum")) {
							forum = new Forum(data.getJSONObject("forum"),
									0, null, 0);
						}
						if (lastId == null) {
							// optString gives an empty string when "tops" is absent, so the stored
							// pinned list is cleared and getTopQuestions returns none.
							String tops = data.optString("tops");
							PreferenceHelper.getInstance(context).putString("qa_tops", tops);
						}

						JSONArray array = data.getJSONArray("questions");
						int len = array.length();
						List list = new ArrayList(len);
						for (int i = 0; i < len; i++) {
							JSONObject object = array.optJSONObject(i);
							Question question = new Question(object, 0);
							list.add(question);
						}
						// Questions are cached under key 0. The last argument is true only for the
						// first page.
						DaoProvider.getMessageDao(context).saveQuestions(list,
								0, lastId == null);
						result = ApiResult.of(0, null,
								list);
					}
				}
			} catch (Exception e) {
				// Any exception, including a missing "data" or "questions" key, becomes result
				// code 1.
				e.printStackTrace();
				result = ApiResult.of(1);
			}
			return result;
		}
	}

	/**
	 * Fetches the Q&A categories and stores the raw "data" string under "qa_category". The
	 * "channel_update_time" stamp read by the one-day check in initViews is written only on
	 * success, so a failed load is tried again the next time the activity is created.
	 */
	class CategoryLoadTask extends BaseApiTask {
		public CategoryLoadTask(Context context) {
			super(context);
		}

		@Override
		protected Object doInBackground() {
			return fetchCategories();
		}

		protected ApiResult fetchCategories() {
			ApiResult result;
			QuestionApi questionApi = new QuestionApi(context);
			try {
				HttpResponse response = questionApi.getQaCategories();
				if (response == null) {
					result = ApiResult.of(1);
				} else {
					JSONObject r = response.getJsonObject();
					result = parseResponse(r);
					if (result == null) {
						String categories = r.getString("data");
						PreferenceHelper.getInstance(context).putString("qa_category", categories);
						PreferenceHelper.getInstance(context).putLong("channel_update_time",
								System.currentTimeMillis());
						result = ApiResult.of(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = ApiResult.of(1);
			}
			return result;
		}

	}
}
