/*
 * Shows one question and its answer groups in a pull-to-refresh list, and lets the user favor,
 * report, delete, answer, adopt or thank from it. The question comes from a link, a parcelled
 * extra or a bare id, and is looked up in the local store when no parcel came. Groups cached in
 * the store are read on a background thread first, while the inner AnswerLoadTask pages groups
 * from the network and saves them, along with the question on a first page. QaAdapter puts the
 * question as row 0 ahead of the groups, so every list position is shifted by the ListView's
 * header count and by that row before it reaches a group. Each network request kind keeps its own
 * task field and starts only when that task is not running; results come back through the
 * separately defined callback classes.
 */
package com.valbelix.xueba.ui.qa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.entity.favor.FavorQuestion;
import com.valbelix.xueba.task.AccountLoginTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.AnswerDetailTask;
import com.valbelix.xueba.request.task.ForumPostsTask;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.BaseTitleView;
import com.valbelix.xueba.view.PatchedTextView;
import com.valbelix.xueba.view.QuestionHeadView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问题详情页面
 */
public class QuestionDetailActivity extends BaseBrightnessActivity implements AdapterView.OnItemClickListener {

    PullToRefreshListView pullListView;
    ListView listView;
    protected View replyView;

	private TitleView titleView;
	protected ProgressDialog progressDialog;
	/**
	 * Mirrors the favorite store for this question: refreshFavoriteMenu rewrites it from the
	 * store, and toggleFavorite reads it to choose between adding and removing.
	 */
	protected boolean favored = false;

    /**
     * Numeric uid of the stored user, or 0 when none is stored; used as the owner key for
     * favorites. Long.parseLong throws NumberFormatException on a non-numeric uid.
     */
    protected long userUid = 0;

    /**
     * Shared by the activity, the adapter and the background page load, which replaces it with the
     * server copy on a first page; it stays null when neither the intent nor the store supplied
     * it.
     */
    Question question;
	/**
	 * One slot per kind of request; each starter skips the call while its slot's task is running,
	 * so repeated taps do not stack requests. praiseAnswer keeps its task in reportTask.
	 */
	private BaseApiTask loadTask, loadMoreTask, fetchTask, reportTask, adoptTask, thankTask;

	QaAdapter adapter;
    /**
     * -1 means no id was found; onCreate finishes the activity for any value of 0 or less.
     */
    private long questionId = -1;
    private TextView replyHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readQuestionFromIntent();
        // Without a usable id nothing can be loaded, so the activity closes before any view is
        // set.
        if (questionId <= 0) {
            finish();
        } else {
            User user = AccountManager.getInstance(this).getUser();
            if (user != null) {
                userUid = Long.parseLong(user.uid);
            }

            // A link or a bare-id intent gives no Question object, so the stored copy is tried; it
            // may still be null, which hides the reply button and leaves out the header row.
            if (question == null) {
                question = DaoProvider.getMessageDao(this).getQuestion(0, questionId);
            }
            // The theme is set before initViews calls setContentView, so the inflated layout and
            // the attributes resolved in getView come from the chosen theme.
            setTheme(ThemeManager.getInstance(this).getThemeResId());
            initViews();
            Analytics.onEvent(this, "qa_question");
        }
    }

    private void readQuestionFromIntent() {
        Intent intent = getIntent();
        // Links with the "valbelix" scheme carry the id in the question_id query parameter, and
        // Long.valueOf throws NumberFormatException on a non-numeric value. Other intents prefer a
        // parcelled Question over a bare id.
        if ("valbelix".equals(intent.getScheme())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String qidString = uri.getQueryParameter("question_id");
                if (qidString != null) {
                    questionId = Long.valueOf(qidString);
                }
            }
        } else {
            // A parcelled Question wins and supplies the id; extra_question_id is read only
            // without one, defaulting to -1.
            question = getIntent().getParcelableExtra("extra_question");
            if (question == null) {
                questionId = getIntent().getLongExtra("extra_question_id", -1);
            } else {
                questionId = question.questionId;
            }
        }
    }

    private void initViews() {
		setContentView(R.layout.activity_discussion_list);
        titleView = (TitleView) findViewById(R.id.title);
        replyView = findViewById(R.id.item_question_reply);
        pullListView = (PullToRefreshListView) findViewById(R.id.listview);
        listView = pullListView.getRefreshableView();

        titleView.setTitle("问题");
        pullListView.setPullToRefreshOverScrollEnabled(false);
        pullListView.setScrollingWhileRefreshingEnabled(true);
        pullListView.setOnRefreshListener(new QuestionDetailRefreshListener(this));
		listView = pullListView.getRefreshableView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
        listView.setOnScrollListener(new QuestionDetailScrollListener(this));

		//问题回答状态
		View footView = LayoutInflater.from(this).inflate(R.layout.item_question_foot, listView, false);
		replyHint = (TextView) footView.findViewById(R.id.item_post_content);
		// After subtracting header views, the footer's position equals adapter.getCount(), which
		// getGroup maps to null, so the click and menu handlers ignore it.
		listView.addFooterView(footView);

		adapter = new QaAdapter(this, question);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Fills the list from the local store first, off the main thread; see QuestionLoadTask.
        new QuestionLoadTask().start(new Void[0]);

		updateReplyVisibility();

		initTheme();
	}

    /**
     * 是否需要显示回答按钮
     */
    final void updateReplyVisibility() {
        // The asker cannot answer their own question, so the reply button shows only when the
        // question is known and the logged-in user is not its author; a logged-out user sees it
        // and is asked to log in by onClickAnswer.
        if (question == null) {
            replyView.setVisibility(View.GONE);
        } else {
            // The favorite menu is rebuilt here as well, so one call brings both the reply button
            // and the menu in line with the current question.
            refreshFavoriteMenu();
            if (AccountManager.getInstance(this).isSessionValid()
                    && AccountManager.getInstance(this).getUser().uid.equals(question.user.uid)) {
                replyView.setVisibility(View.GONE);
            } else {
                replyView.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Precondition: question must be non-null, since its id keys the favorite; the favorite menu
	 * item exists only then.
	 */
	public void toggleFavorite() {
		// The closing refreshFavoriteMenu re-reads the store and resets this flag and the icon
		// from it, whichever branch ran.
		if (favored) {
			DaoProvider.getListingStore(this).removeFavor(userUid, 3, String.valueOf(question.questionId));
			favored = false;
            HashMap<String, String> attr = new HashMap<String, String>();
            attr.put("name", "取消收藏问题");
            Analytics.onEvent(this, "click_favor", attr);
            ToastHelper.show(this, R.string.favor_remove);
		} else {
			FavorQuestion favorQuestion = new FavorQuestion(question, userUid);
			DaoProvider.getListingStore(this).addFavor(favorQuestion);
			favored = true;
            HashMap<String, String> attr = new HashMap<String, String>();
            attr.put("name", "收藏问题");
            Analytics.onEvent(this, "click_favor", attr);
			ToastHelper.show(this, R.string.favor_add);
		}
        // A favorites sync is started after every change, in either direction.
        UpdateDataService.startFavorSync(this, true);
		refreshFavoriteMenu();
	}

	public void refreshFavoriteMenu() {
		if (question != null) {
			// The title menu is cleared and rebuilt with a single item each time, so repeated
			// calls never add duplicates; label and icon name the action a tap will take.
			titleView.clearMenu();
            BaseTitleView.MenuItem2 favoriteMenu = new BaseTitleView.MenuItem2();
			if (DaoProvider.getListingStore(this).isFavored(userUid, 3, String.valueOf(question.questionId))) {
                favored = true;
                favoriteMenu.iconRes = R.drawable.ic_menu_unfavor;
                favoriteMenu.label = "取消收藏";
            } else {
                favored = false;
                favoriteMenu.iconRes = R.drawable.ic_menu_favor;
                favoriteMenu.label = "收藏";
            }
            favoriteMenu.listener = new QuestionDetailClickListener(this);
            titleView.addMenuItem(favoriteMenu);
		}
	}

    /**
     * For any other user the footer keeps whatever text it already has.
     */
    public void updateHint() {
        // 当前用户是发帖回答，才刷新hint
        if (question != null && AccountManager.getInstance(this).isSessionValid()
                && AccountManager.getInstance(this).getUser().uid.equals(question.user.uid)) {
            if (!question.solved) {
                // 不存在回答
                if (adapter.getCount() <= 1) {
                    replyHint.setText(Html.fromHtml(getString(R.string.qa_hint_wait)));
                } else {
                    replyHint.setText(Html.fromHtml(getString(R.string.qa_hint_question)));
                }
            } else {
                replyHint.setText("");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Subtracting the list's header views gives the adapter position; getGroup then returns
        // null for the question row at 0 and for the footer, so only answer rows open
        // AnswerListActivity.
        QaGroup qaGroup = adapter.getGroup(i - listView.getHeaderViewsCount());
        if (qaGroup != null && question != null) {
            Intent intent = new Intent(QuestionDetailActivity.this, AnswerListActivity.class);
            // Question and group travel as parcels; the answer author's uid is added only when
            // both answer and user are present.
            intent.putExtra("extra_question", question);
            if (qaGroup.answer != null && qaGroup.answer.user != null) {
                intent.putExtra("extra_answer_uid", qaGroup.answer.user.uid);
            }
            intent.putExtra("extra_qa_group", qaGroup);
            startActivity(intent);
        }
    }

    @Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        // Same shift as in onItemClick, so the question row and footer get no menu.
        int position = adapterContextMenuInfo.position - listView.getHeaderViewsCount();
        QaGroup qaGroup = adapter.getGroup(position);
        if (qaGroup != null) {
            // Item ids 2, 3 and 4 are matched in onContextItemSelected; 4 has no case there, so
            // choosing it only closes the menu.
            contextMenu.add(Menu.NONE, 2, Menu.NONE, "举报");
            // Delete appears only for the answer's own author.
            if (question != null
                    && AccountManager.getInstance(this).isCurrentUser(qaGroup.answer.user.uid)) {
                contextMenu.add(Menu.NONE, 3, Menu.NONE, "删除");
            }
            contextMenu.add(Menu.NONE, 4, Menu.NONE, "取消");
        }
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // 这里adapter.getGroup要减去头部
        int position = adapterContextMenuInfo.position - listView.getHeaderViewsCount();
        QaGroup group = adapter.getGroup(position);
        if (group != null) {
            switch (menuItem.getItemId()) {
                case 2:
                    reportQuestion(group);
                    break;
                case 3:
                    confirmDelete(group);
                    break;
            }
        }
		// The superclass result is returned whether or not an item was handled.
		return super.onContextItemSelected(menuItem);
	}


    public void confirmDelete(final QaGroup group) {
        String title, content;
        // A null group means the question itself; that same null or group is handed to
        // QuestionDetailReplyCallback, which receives the dialog choice.
        if (group == null) {
            title = "删除问题";
            content = "确定删除问题？";
        } else {
            title = "删除回答";
            content = "确定删除该回答？";
        }
        DialogUtils.showTwoButtonHint(this, getString(R.string.btn_delete), getString(R.string.btn_cancel),
                title, content, new QuestionDetailReplyCallback(this, group));
    }

    public void praiseAnswer(QaGroup group) {
        // Nothing is sent until the question is known, since its id is part of the request.
        if (question == null) {
            return;
        }

        if (reportTask == null || !reportTask.isRunning()) {
            // A null group sends group id 0 and the value 4, a group sends its id and 5; a call
            // while the previous task runs is ignored.
            reportTask = new ForumPostsTask(this, question.questionId, (group == null ? 0 : group.groupId), group == null ? 4 : 5);
            reportTask.setCallback(new QuestionDetailDeleteCallback(this, group));
            reportTask.start(new Void[0]);
        }
    }

    public void reportQuestion(final QaGroup group) {
        // Logged-out users get the login prompt instead of the dialog; the group, null for the
        // question, is passed to QuestionDetailEditCallback.
        if (!AccountManager.getInstance(this).isSessionValid()) {
            DialogUtils.showLoginHint(this);
        } else {
            DialogUtils.showTwoButtonHint(this, "举报", getString(R.string.btn_cancel),
                    "举报问题", "确定举报该问题？", new QuestionDetailEditCallback(this, group));
        }
    }

	/**
	 * Login is required; the answer screen opens with input enabled and the question as a parcel.
	 */
	public void onClickAnswer(View view) {
		if (AccountManager.getInstance(this).isSessionValid()) {
			Intent intent = new Intent(this, AnswerListActivity.class);
			intent.putExtra("extra_input_method", true);
			intent.putExtra("extra_question", question);
            // 这里使用当前登录用户的id作为关键字
			intent.putExtra("extra_answer_uid", AccountManager.getInstance(this).getUser().uid);
			startActivity(intent);
		} else {
			DialogUtils.showLoginHint(this);
		}
	}

	public void loadComments(QaGroup qaGroup) {
		if (fetchTask == null || !fetchTask.isRunning()) {
			// A null group is sent as "0"; the id comes from the questionId field rather than
			// question, so this works before the question object is loaded.
			fetchTask = new AccountLoginTask(this, String.valueOf(questionId),
                    qaGroup == null ? "0" : String.valueOf(qaGroup.groupId));
			fetchTask.setCallback(new QuestionDetailReportCallback(this));
            fetchTask.start(new Void[0]);
		}
	}

    public void confirmAdopt(final QaGroup qaGroup) {
        // Adopting goes through a confirm dialog whose callback receives the group, unlike
        // thanking, which onClick starts directly.
        if (!AccountManager.getInstance(this).isSessionValid()) {
            DialogUtils.showLoginHint(this);
        } else {
            DialogUtils.showTwoButtonHint(this, "采纳", getString(R.string.btn_cancel),
                    "采纳答案", "确定采纳该答案？", new QuestionDetailCloseCallback(this, qaGroup));
        }
    }

	public void adoptAnswer(QaGroup qaGroup) {
        if (adoptTask == null || !adoptTask.isRunning()) {
            // The progress dialog is built once with its message and shared with thankAnswer; it
            // is not shown in this method.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.circle_posting));
            }
            // Only the group id is sent for an adoption.
            adoptTask = new AnswerDetailTask(this, String.valueOf(qaGroup.groupId));
            adoptTask.setCallback(new QuestionDetailLikeCallback(this, qaGroup));
            adoptTask.start(new Void[0]);
        }
	}

	public void thankAnswer(QaGroup qaGroup) {
        if (thankTask == null || !thankTask.isRunning()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.circle_posting));
            }
            // The inner AnswerLoadTask class takes the simple name inside this activity, so the
            // request-task class of the same name is written out in full.
            thankTask = new com.valbelix.xueba.request.task.AnswerLoadTask(this, questionId, qaGroup.groupId);
            thankTask.setCallback(new QuestionDetailExpCallback(this, qaGroup));
            thankTask.start(new Void[0]);
        }
	}

	public void loadAnswers() {
        // First-page and next-page loads share one guard, so a refresh and a load-more never run
        // together; a call during either is dropped.
        if ((loadTask == null || !loadTask.isRunning())
                && (loadMoreTask == null || !loadMoreTask.isRunning())) {

            // A null last group id asks for the first page, which also rewrites the question and
            // saves the groups as a first page.
            loadTask = new AnswerLoadTask(this, questionId, null);
            loadTask.setCallback(new QuestionDetailLoadCallback(this));
            loadTask.start(new Void[0]);
        }
	}

	public void loadMoreAnswers() {
        if ((loadTask == null || !loadTask.isRunning())
                && (loadMoreTask == null || !loadMoreTask.isRunning())) {

            // The cursor is the last group's id. With the question row, getCount is groups plus
            // one, so getCount - 1 lands on the last group: three groups give a count of 4,
            // position 3, items[2]. With no groups, position 0 is the question row, getGroup gives
            // null and the request goes out as a first page.
            String lastGroupId = null;
            if (adapter.getCount() > 0) {
                QaGroup qaGroup = adapter.getGroup(adapter.getCount() - 1);
                if (qaGroup != null) {
                    lastGroupId = String.valueOf(qaGroup.groupId);
                }
            }

            loadMoreTask = new AnswerLoadTask(this, questionId, lastGroupId);
            loadMoreTask.setCallback(new QuestionDetailRefreshCallback(this));
            loadMoreTask.start(new Void[0]);
        }
	}

	public void initTheme() {
		// The binder is scoped to the list so its ids are looked up inside the header, answer rows
		// and footer.
		ThemeAttrBinder themeAttrBinder = new ThemeAttrBinder(listView);
		themeAttrBinder.bindBackground(R.id.item_question_linear, R.attr.item_background_drawable);
		themeAttrBinder.bindTextColor(R.id.item_comment_content, R.attr.item_text_color);
		themeAttrBinder.bindBackgroundDrawable(R.id.qa_head_bottiom, R.attr.item_background_drawable);
		themeAttrBinder.bindBackgroundDrawable(R.id.ll_qa_item_root, R.attr.item_list_bg_color);
        themeAttrBinder.bindBackground(R.id.divide, R.attr.dividing_line_color);
        themeAttrBinder.bindBackgroundDrawable(R.id.item_question_bottom, R.attr.item_head_bottom_bg);
        themeAttrBinder.bindBackgroundDrawable(R.id.item_question_comment, R.attr.item_head_selector);
        themeAttrBinder.bindBackground(R.id.item_post_divide, R.attr.dividing_line_color);
        themeAttrBinder.bindBackgroundDrawable(R.id.item_question_reply, R.attr.item_head_selector);
		// themeApplier is not declared in this class, so it comes from a superclass; title, list
		// background and reply button are bound at activity level, with the row binder added to
		// them.
		themeApplier = new ThemeBuilder(this).bindBackground(R.id.title, R.attr.title_background_color)
				.bindBackground(R.id.listview, R.attr.page_background_color).bindBackgroundDrawable(R.id.item_question_reply, R.attr.item_answer_bg)
				.addBinder(themeAttrBinder).build();
	}

    /**
     * Reads the groups stored for questionId in runInBackground and hands them to onGroupsLoaded
     * with the result; it works on the activity's own fields.
     */
    class QuestionLoadTask extends ApiRequest {

        @Override
        protected void onResult(Object result) {
            onGroupsLoaded((List<QaGroup>) result);
        }

        @Override
        protected Object runInBackground() {
            return queryGroups();
        }

        protected List<QaGroup> queryGroups() {
            return DaoProvider.getMessageDao(QuestionDetailActivity.this).getGroups(questionId);
        }

        protected void onGroupsLoaded(List<QaGroup> groups) {
            // ApiRequest's own onResult runs with the groups before the list is updated.
            super.onResult(groups);
            if (adapter != null) {
                // The adapter takes the activity's current question, which may differ from the one
                // it was created with.
                adapter.refresh(groups, question);
            }
            // The pull list is handed to UiUtil.refreshDelayed once the cached rows are in the
            // adapter.
            UiUtil.refreshDelayed(pullListView);
        }
    }

    /**
     * Fetches one page of discussion groups: a null lastGroupId means the first page, otherwise
     * the page after that group id.
     */
    class AnswerLoadTask extends BaseApiTask {

        /**
         * Shadows the activity's questionId with the value given at construction.
         */
        private long questionId;
        private String lastGroupId;

        @Override
        protected Object runInBackground() {
            return requestPage();
        }

        public AnswerLoadTask(Context context, long questionId, String lastGroupId) {
            super(context);
            this.questionId = questionId;
            this.lastGroupId = lastGroupId;
            // Toasts are turned off for this task.
            setShowToast(false);
        }

        /**
         * Result codes: 2 when NetworkUtils reports no network, 1 for a null response or any
         * exception, otherwise whatever non-null parseResponse returns, and 0 with the groups when
         * parseResponse returns null.
         */
        protected ApiResult requestPage() {
            ApiResult apiResult = null;
            if (!NetworkUtils.isAvailable(context)) {
                apiResult = ApiResult.of(2);
            } else {
                QuestionApi mHttpClient = new QuestionApi(context);
                try {
                    HttpResponse response = mHttpClient.getDiscussionGroups(questionId, lastGroupId);
                    if (response == null) {
                        apiResult = ApiResult.of(1);
                    } else {
                        JSONObject data = response.getJson();
                        apiResult = parseResponse(data);
                        if (apiResult == null) {
                            // A missing data object or discussion_groups array throws and ends as
                            // code 1.
                            data = data.getJSONObject("data");
                            JSONArray jsonGroups = data.getJSONArray("discussion_groups");

                            // 刚开始加载的时候，需要将question先放到数据库中
                            if (lastGroupId == null) {
                                JSONObject qJson = data.optJSONObject("question");
                                if (qJson != null) {
                                    // This writes the activity's question field from the
                                    // background thread, before any callback runs; with no
                                    // question object the old one stays.
                                    question = new Question(qJson, 0);
                                    List<Question> questionList = new ArrayList<Question>(1);
                                    questionList.add(question);
                                    DaoProvider.getMessageDao(context).saveQuestions(questionList, 0, false);
                                }
                            }

                            int compLen = jsonGroups.length();
                            List<QaGroup> groups = new ArrayList<QaGroup>();
                            for (int i = 0; i < compLen; i++) {
                                // optJSONObject gives null for an entry that is not an object, and
                                // that null goes to the QaGroup constructor as is.
                                JSONObject jsonGroup = jsonGroups.optJSONObject(i);
                                QaGroup qaGroup = new QaGroup(jsonGroup, questionId);
                                groups.add(qaGroup);
                            }
                            // The last argument is true only for a first page, telling the store
                            // it is the start of the list rather than an appended page.
                            DaoProvider.getMessageDao(context).saveGroups(groups, questionId, lastGroupId == null);
                            apiResult = ApiResult.of(0, null, groups);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    apiResult = ApiResult.of(1);
                }
            }
            return apiResult;
        }
    }

	/**
	 * Lists QaGroup items and, once it holds a question, shows that question as row 0 before them;
	 * it also handles clicks on the buttons inside its rows.
	 */
	class QaAdapter extends BaseListAdapter implements View.OnClickListener {
		private Question question = null;
		private boolean isOwner = false;
		private ImageLoaderUtil.FadeInImageListener imageLoadConfig;

		public QaAdapter(Context context, Question question) {
            super(context, new ArrayList<QaGroup>());
			this.question = question;
            // isOwner is fixed here from the activity's question, not the parameter, and refresh
            // does not recompute it; it is true only for a logged-in asker.
            if (AccountManager.getInstance(context).isSessionValid()
                    && QuestionDetailActivity.this.question != null
                    && AccountManager.getInstance(context).getUser().uid.equals(QuestionDetailActivity.this.question.user.uid)) {
                isOwner = true;
			} else {
				isOwner = false;
			}
			imageLoadConfig = new ImageLoaderUtil.FadeInImageListener();
		}

		/**
		 * Replaces all groups and the header question in one step.
		 */
		public void refresh(List<QaGroup> qaGroups, Question question) {
			items.clear();
			this.question = question;
			addItems(qaGroups);
		}

		public int getCount() {
			// One extra row for the question when one is set.
			return question == null ? items.size() : items.size() + 1;
		}

        @Override
        public Object getItem(int i) {
            return getGroup(i);
        }

		/**
		 * Maps an adapter position to a group. With a question set, position 0 (the header) and
		 * any position past the last group give null, and position p reads items[p - 1]. With
		 * three groups, position 3 gives items[2] and position 4 gives null. Without a question
		 * the position indexes items directly, and a position past the last group gives null.
		 */
		public QaGroup getGroup(int i) {
			QaGroup qaGroup = null;
			if (question == null) {
				if (i < items.size()) {
					qaGroup = (QaGroup) items.get(i);
				}
			} else if (i > 0 && i <= items.size()){
				qaGroup = (QaGroup) items.get(i - 1);
			}
			return qaGroup;
		}

		public int getItemViewType(int position) {
			// Type 0 is the question row, type 1 an answer row; with two types the ListView
			// recycles a row only into another of the same type.
			return question != null && position == 0 ? 0 : 1;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {
			View itemView = view;
			int type = getItemViewType(position);
			// Views and click listeners are created only for a new row; recycled rows skip this
			// block, so everything bound below must be set on every call.
			if (view == null) {
				switch (type) {
					case 0: { // 问题
						QuestionHeadView headView = new QuestionHeadView(context);
						itemView = headView;
						headView.reportButton.setOnClickListener(this);
						break;
					}
					case 1: { // 回答
						ViewHolder holder = new ViewHolder();
						itemView = inflater.inflate(R.layout.item_question_group, viewGroup, false);
						holder.avatar = (CircleImageView) itemView.findViewById(R.id.item_comment_user_icon);
						holder.vipBadge = (ImageView) itemView.findViewById(R.id.item_question_group_imageview);
						holder.nameView = (TextView) itemView.findViewById(R.id.item_comment_user_name);
						holder.levelView = (TextView) itemView.findViewById(R.id.item_comment_user_level);
						holder.adoptIcon = (ImageView) itemView.findViewById(R.id.item_question_adopt);
						holder.timeView = (TextView) itemView.findViewById(R.id.item_comment_add_time);
						holder.contentView = (PatchedTextView) itemView.findViewById(R.id.item_comment_content);
						holder.imageView = (ImageView) itemView.findViewById(R.id.item_comment_image_1);
						holder.deleteButton = (TextView) itemView.findViewById(R.id.item_comment_delete);
						holder.replyButton = (TextView) itemView.findViewById(R.id.item_comment_reply);
						holder.commentView = itemView.findViewById(R.id.item_question_comment);
                        holder.replyContainer = itemView.findViewById(R.id.item_question_reply);
                        holder.replyText = (TextView) itemView.findViewById(R.id.item_question_reply_text);
						holder.nameView.setOnClickListener(this);
						holder.avatar.setOnClickListener(this);
						holder.imageView.setOnClickListener(this);
						holder.deleteButton.setOnClickListener(this);
						holder.commentView.setOnClickListener(this);
                        holder.replyContainer.setOnClickListener(this);
                        // Owner controls are shown or hidden once at creation, which holds because
                        // isOwner does not change after the constructor.
                        if (isOwner) {
                            itemView.findViewById(R.id.item_question_bottom).setVisibility(View.VISIBLE);
                            itemView.findViewById(R.id.divide).setVisibility(View.VISIBLE);
                        } else {
                            itemView.findViewById(R.id.item_question_bottom).setVisibility(View.GONE);
                            itemView.findViewById(R.id.divide).setVisibility(View.GONE);
                        }
						itemView.setTag(holder);
						break;
					}
				}
			}
			QaGroup qaGroup = getGroup(position);
			switch (type) {
				case 0: { // 问题
					QuestionHeadView questionView = (QuestionHeadView)itemView;
					// The header binds the activity's question, not the adapter's copy.
					questionView.setQuestion(QuestionDetailActivity.this.question);
					questionView.commentCount.setVisibility(View.VISIBLE);
                    // 当前问题是由该用户发布的
					if (AccountManager.getInstance(context).isCurrentUser(QuestionDetailActivity.this.question.user.uid)) {
						questionView.reportButton.setText("删除");
						questionView.reportButton.setCompoundDrawables(null, null, null, null);
					} else {
						questionView.reportButton.setText("举报");
						Drawable drawable = getResources().getDrawable(R.drawable.ic_report);
                        // setCompoundDrawables uses the drawable's bounds as they are, so they are
                        // set from its minimum size first.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						questionView.reportButton.setCompoundDrawables(drawable, null, null, null);
					}

					break;
				}
				case 1: { // 回答
					ViewHolder holder = (ViewHolder)itemView.getTag();
					// The default avatar is set first, so a recycled row does not keep the
					// previous user's picture when the new user has none.
					holder.avatar.setImageDrawable(AppUtils.getDefaultAvatar(context));
                    holder.timeView.setText(TimeUtil.formatRelativeTime(qaGroup.addTime));
					// Only the asker gets the adopt/thank bar; tags carry the group to onClick.
					if (isOwner) {
						holder.commentView.setTag(qaGroup);
                        holder.replyContainer.setTag(qaGroup);
						TypedValue typedValue = new TypedValue();
						// Both attributes are resolved and their data used as background colors:
						// the bottom-bar value for finished states, the selector value for states
						// a tap can still change.
						context.getTheme().resolveAttribute(R.attr.item_head_bottom_bg, typedValue, true);
                        TypedValue selectValue = new TypedValue();
                        context.getTheme().resolveAttribute(R.attr.item_head_selector, selectValue, true);
						// An unsolved question offers adopt on every row; a solved one shows
						// adopted, else thanked, else thank.
						if (QuestionDetailActivity.this.question.solved) {
                            if (qaGroup.adopted) {
							    holder.replyText.setText("已采纳");
                                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qa_adopted, 0, 0, 0);
                                holder.replyContainer.setBackgroundColor(typedValue.data);
                            } else if (qaGroup.thanked) {
                                holder.replyText.setText("已感谢");
                                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qa_thanked, 0, 0, 0);
                                holder.replyContainer.setBackgroundColor(typedValue.data);
                            } else {
                                holder.replyText.setText("感谢");
                                holder.replyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qa_thank, 0, 0, 0);
                                holder.replyContainer.setBackgroundColor(selectValue.data);
                            }
						} else {
							holder.replyText.setText("采纳");
                            holder.replyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qa_adopt, 0, 0, 0);
                            holder.replyContainer.setBackgroundColor(selectValue.data);
						}
					}
					if (qaGroup.adopted) {
						holder.adoptIcon.setVisibility(View.VISIBLE);
					} else {
						holder.adoptIcon.setVisibility(View.GONE);
					}

					// Rows without an answer or author return here, with only time, adopt icon and
					// owner bar bound.
					if (qaGroup.answer == null || qaGroup.answer.user == null) {
						return itemView;
					}
					if (qaGroup.answer.user.vip != null) {
						// Nicknames go through StringUtils.ellipsize with a limit of 8; VIP users
						// get another color list and the badge.
						holder.nameView.setText(StringUtils.ellipsize(qaGroup.answer.user.nickname, 8));
						holder.nameView.setTextColor(context.getResources().getColorStateList(R.color.item_circle_vip_name));
						holder.vipBadge.setVisibility(View.VISIBLE);
					} else {
						holder.nameView.setText(StringUtils.ellipsize(qaGroup.answer.user.nickname, 8));
						holder.nameView.setTextColor(context.getResources().getColorStateList(R.color.item_circle_text));
						holder.vipBadge.setVisibility(View.GONE);
					}
					// The User is kept on name and avatar for the profile click.
					holder.nameView.setTag(qaGroup.answer.user);
					holder.avatar.setTag(qaGroup.answer.user);
					if (!TextUtils.isEmpty(qaGroup.answer.user.avatar)) {
						ImageLoaderUtil.displayImage(qaGroup.answer.user.avatar, holder.avatar);
					}
					// Values 1 and 2 each put an icon on the right of the name; any other value
					// clears the drawables.
					if (qaGroup.answer.user.sex == 1) {
						holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_sex_boy, 0);
					} else if (qaGroup.answer.user.sex == 2) {
						holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_circle_sex_girl, 0);
					} else {
						holder.nameView.setCompoundDrawables(null, null, null, null);
					}
					if (qaGroup.answer.user.exp == null) {
						holder.levelView.setVisibility(View.GONE);
					} else {
						holder.levelView.setText(String.valueOf(qaGroup.answer.user.exp.level));
						holder.levelView.setVisibility(View.VISIBLE);
					}

					holder.contentView.setText(EmotionText.getInstance(context).replaceEmotions(context, (CharSequence) qaGroup.answer.content,
							EmotionText.getTextSize(context)));

					// Only the first picture is shown; a null or empty array or a null first entry
					// hides the image.
					if (qaGroup.answer.pics == null || qaGroup.answer.pics.length <= 0 || qaGroup.answer.pics[0] == null) {
						holder.imageView.setVisibility(View.GONE);
					} else {
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.imageView.setTag(qaGroup.answer.pics[0]);

                        // The URL last laid out is kept under image_url_tag, so applyImageLayout
                        // runs only when the URL changes; a recycled row showing the same picture
                        // skips it.
                        String lastUrl = (String) holder.imageView.getTag(R.id.image_url_tag);
                        if (!qaGroup.answer.pics[0].url.equals(lastUrl)) {
                            CircleIcons.applyImageLayout(context, holder.imageView, qaGroup.answer.pics[0]);
                            holder.imageView.setTag(R.id.image_url_tag, qaGroup.answer.pics[0].url);
                        }
                        ImageLoaderUtil.displayImage(qaGroup.answer.pics[0].url, holder.imageView, imageLoadConfig);
                    }

					// The delete action shows only for the answer's own author, tagged with its
					// group.
					if (QuestionDetailActivity.this.question != null && qaGroup != null && AccountManager.getInstance(context).isCurrentUser(qaGroup.answer.user.uid)) {
						holder.deleteButton.setVisibility(View.VISIBLE);
						holder.deleteButton.setTag(qaGroup);
					} else {
						holder.deleteButton.setVisibility(View.GONE);
					}

					break;
				}
			}
			return itemView;
		}

		/**
		 * Dispatches on the clicked view's id; the tags set in getView supply the group, user or
		 * image.
		 */
		public void onClick(View view) {
			switch (view.getId()) {
                case R.id.item_question_comment: {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof QaGroup) {
                        QaGroup qaGroup = (QaGroup) tag;
                        Intent intent = new Intent(context, AnswerListActivity.class);
                        intent.putExtra("extra_question", QuestionDetailActivity.this.question);
                        if (qaGroup.answer != null && qaGroup.answer.user != null) {
                            intent.putExtra("extra_answer_uid", qaGroup.answer.user.uid);
                        }
                        intent.putExtra("extra_qa_group", qaGroup);
                        startActivity(intent);
                    }
                    break;
                }
                case R.id.item_question_reply: {
                    Object tag = view.getTag();
                    if (tag != null && tag instanceof QaGroup) {
                        QaGroup qaGroup = (QaGroup) tag;
                        // On a solved question only a row neither adopted nor thanked can be
                        // thanked, with no dialog; on an unsolved one the tap goes through
                        // confirmAdopt.
                        if (QuestionDetailActivity.this.question.solved) {
                            if (!qaGroup.adopted && !qaGroup.thanked) {
                                thankAnswer(qaGroup);
                            }
                        } else {
                            confirmAdopt(qaGroup);
                        }
                    }
                    break;
                }
				case R.id.item_comment_report: { // 问题-举报
                    // 当前问题是由该用户发布的
					if (AccountManager.getInstance(context).isCurrentUser(QuestionDetailActivity.this.question.user.uid)) {
						// null selects the question rather than an answer in both calls.
						confirmDelete(null);
					} else {
						reportQuestion(null);
					}
					break;
				}
				case R.id.item_comment_user_name: // 点击用户名
				case R.id.item_comment_user_icon: { // 点击用户头像
					User user = (User) view.getTag();
					UserDetailActivity.start(context, null, user);
					break;
				}
				case R.id.item_comment_delete: { // 回答-删除
					QaGroup qaGroup = (QaGroup) view.getTag();
					confirmDelete(qaGroup);
					break;
				}
                case R.id.item_comment_image_1: { // 回答-查看回答图片
                    Image image = (Image) view.getTag();
                    // The cast holds because the adapter is built with the activity as its
                    // context.
                    ImagePagerActivity.start((Activity) context, image);
                    break;
                }
			}
		}
	}

	/**
	 * Caches the child views of one answer row; it is stored as the row's tag so recycled rows
	 * skip the lookups.
	 */
	static class ViewHolder {
		public CircleImageView avatar;
		public TextView nameView;
		public TextView levelView;
		public ImageView adoptIcon;
		public TextView timeView;
		public PatchedTextView contentView;
		public ImageView imageView;
		public TextView deleteButton;
		public TextView replyButton;
		public ImageView vipBadge;
		public View commentView;
        public View replyContainer;
        public TextView replyText;
	}

}
