/*
 * Shows the posts of one forum in a pull-to-refresh list, with a header row describing the forum
 * and a footer row below the posts. onCreate resolves the forum from a deep link or intent extras,
 * prefers the stored database copy, then either shows cached posts through LocalPostsTask or goes
 * straight to UiUtil.refreshDelayed. Network pages come from ForumPostsTask: a refresh sends no
 * timestamp, while paging sends the last post's lastCommentTime. Each page is saved to the
 * database, and a refresh also stores the pinned posts and ads in the forum row for the next
 * offline start. The header is redrawn from the shared forum field on resume, on join or quit, and
 * after a successful sign-in.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.AbstractPostAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 贴子列表界面
 */
public class PostListActivity extends BaseForumActionActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Parent for the night-mode banners, which are added as bottom-centred children 16dp above its
     * bottom edge.
     */
    private RelativeLayout contentLayout;

    // 开启夜间模式提示界面
    private View nightModeOptionView;
    private ImageView nightModeCloseView;

    /**
     * Created once by showNightModeHint. Clicking it hides it with GONE instead of removing it.
     */
    View nightModeHintView;

    // 当前界面接收的forum数据
    protected Forum forum;

    protected PullToRefreshListView refreshListView;
    protected ListView listView;
    protected Context context;
    protected ImageView modeToggleView;

    // 顶部详情布局
    protected View headerView;
    protected CircleImageView circleIconView;
    protected TextView circleNameView;
    protected TextView signInTextView;
    protected View signInLayout;

    protected TextView circleContentView;
    protected ImageView followIconView;
    protected ImageView appIconView;

    // 加载更多布局
    protected ListFootView footView;

    // 当前论坛Id
    protected int forumId = -1;
    /**
     * Built with the "post_item_mode" preference (0 or 1, default 1). The title toggle switches it
     * through setPageType.
     */
    protected AbstractPostAdapter adapter;

    // 列表顶部条目数量（传给适配器）
    protected int headerCount;

    /**
     * refresh and loadMore each start a task only when neither of these two is running, so at most
     * one post fetch is in flight.
     */
    protected ForumPostsTask refreshTask = null;
    protected ForumPostsTask pagingTask = null;

    protected SignInTask signInTask = null;

    /**
     * Written from the background thread of both LocalPostsTask and ForumPostsTask. It is passed
     * to the adapter together with the posts.
     */
    protected List adList = null;

    /**
     * readIntent has to run first. Any id that is not positive ends the activity before a theme or
     * layout is applied; this includes the initial -1 and the -1 set on a bad deep link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        readIntent();
        if (forumId <= 0) {
            finish();
            return;
        }

        // The theme is set before setContentView so that the inflated views pick up its
        // attributes.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_post_list);

        findViewById(R.id.title_right).setOnClickListener(this);
        findViewById(R.id.title_icon).setOnClickListener(this);
        findViewById(R.id.title_txt).setOnClickListener(this);

        modeToggleView = (ImageView) findViewById(R.id.title_right_1);
        modeToggleView.setOnClickListener(this);

        contentLayout = (RelativeLayout) findViewById(R.id.post_list_content);

        // The icon shows the current mode: 0 gets the abstract icon and any other value gets the
        // list icon. This matches the images set by the toggle in onClick.
        int postMode = PreferenceHelper.getInstance(this).getInt("post_item_mode", 1);
        if (postMode == 0) {
            modeToggleView.setImageResource(R.drawable.ic_menu_post_abstract);
        } else {
            modeToggleView.setImageResource(R.drawable.ic_menu_post_list);
        }

        // 下拉刷新，仅从顶部下拉
        refreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Only a pull from the top is enabled. It starts PostListRefreshListener, and scrolling
        // stays possible while a refresh runs.
        refreshListView.setPullToRefreshOverScrollEnabled(false);
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(new PostListRefreshListener(this));

        listView = refreshListView.getRefreshableView();
        listView.setOnScrollListener(new PostListScrollListener(this));
        // Header and footer are added before setAdapter, because older Android versions reject
        // addHeaderView after an adapter is set.
        initHeader();
        initFooter();

        int mode = PreferenceHelper.getInstance(context).getInt("post_item_mode", 1);
        adapter = new AbstractPostAdapter(this, 1, mode);
        listView.setAdapter(adapter);

        // A forum that is already known, from the extra or the database, has cached posts shown
        // first, and the refresh is then handed on by LocalPostsTask. Without a forum, the list
        // goes straight to the delayed refresh.
        if (forum != null) {
            new LocalPostsTask().start();
        } else {
            UiUtil.refreshDelayed(refreshListView);
        }
        listView.setOnItemClickListener(this);

        // 加载论坛详情
        updateHeader();
        setupTheme();

        // 夜间时段提示开启夜间模式
        if (TimeUtil.isNightTime(System.currentTimeMillis()) && !ThemeManager.getInstance(context).isNightMode()
                && PreferenceHelper.getInstance(context).getBoolean("theme_night_mode_hint", true)) {
            showNightModeOption();
        }

        // statistic forum click
        Map<String, String> params = new HashMap<String, String>();
        // The event carries the forum name when a Forum object exists, and otherwise only the
        // numeric id.
        if (forum == null) {
            params.put("forum_id", String.valueOf(forumId));
        } else {
            params.put("forum", forum.name);
        }
        Analytics.onEvent(this, "click_forum", params);
    }

    /**
     * Sets forumId and, if possible, forum. A "valbelix" scheme link supplies only an id. Other
     * intents supply a Forum parcel, or else an int extra.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if ("valbelix".equals(intent.getScheme())) {
            Uri data = intent.getData();
            if (data != null) {
                String forumId = data.getQueryParameter("forum_id");
                // For "forum_id=12", forumId becomes 12. For "forum_id=abc", parsing throws and
                // forumId becomes -1. A missing or empty parameter leaves the field at its initial
                // -1.
                if (!TextUtils.isEmpty(forumId)) {
                    try {
                        this.forumId = Integer.valueOf(forumId);
                    } catch (Exception e) {
                        this.forumId = -1;
                    }
                }
            }
        } else {
            // A Forum parcel wins over "extra_forum_id". The id extra is read only when the parcel
            // is absent.
            forum = intent.getParcelableExtra("extra_forum");
            if (forum == null) {
                forumId = intent.getIntExtra("extra_forum_id", -1);
            } else {
                forumId = forum.forumId;
            }
        }

        // Whenever an id is known and the database has that forum, its copy replaces any Forum
        // passed in the extra.
        if (forumId != -1) {
            Forum storedForum = DaoProvider.getCircleDao(this).getForum(forumId);
            if (storedForum != null) {
                forum = storedForum;
            }
        }

        // Runs after the database lookup, so the cache receives the stored copy whenever one
        // exists.
        if (forum != null) {
            ForumCache.put(forum);
        }
    }

    /**
     * Inflated with the list as parent but not attached, so the layout parameters from the XML are
     * kept. addHeaderView then makes it the first row, and every clickable part reports to
     * onClick.
     */
    protected void initHeader() {
        headerView = LayoutInflater.from(context).inflate(R.layout.item_post_head, listView, false);
        circleIconView = (CircleImageView) headerView.findViewById(R.id.item_circle_icon);
        circleNameView = (TextView) headerView.findViewById(R.id.item_circle_name);
        circleContentView = (TextView) headerView.findViewById(R.id.item_circle_content);
        signInTextView = (TextView) headerView.findViewById(R.id.item_post_head_signin_text);
        signInLayout = headerView.findViewById(R.id.item_post_head_signin_layout);
        followIconView = (ImageView) headerView.findViewById(R.id.imageview);
        followIconView.setOnClickListener(this);

        appIconView = (ImageView) headerView.findViewById(R.id.item_app_icon);

        signInLayout.setOnClickListener(this);
        headerView.findViewById(R.id.item_post_head_daren_layout).setOnClickListener(this);
        headerView.findViewById(R.id.item_post_head_elite_layout).setOnClickListener(this);
        headerView.findViewById(R.id.item_post_head).setOnClickListener(this);
        listView.addHeaderView(headerView);
    }

    /**
     * The banner is inflated and added only once. Later calls do nothing, even after onClick has
     * hidden it with GONE.
     */
    public void showNightModeOption() {
        if (nightModeOptionView == null) {
            nightModeOptionView = LayoutInflater.from(context).inflate(R.layout.view_nightmode_option, contentLayout, false);
            nightModeCloseView = (ImageView) nightModeOptionView.findViewById(R.id.nightmode_close);
            nightModeOptionView.setOnClickListener(this);
            nightModeCloseView.setOnClickListener(this);
            // The inflated view's own layout size is copied, and rules are added to pin it to the
            // bottom centre.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nightModeOptionView.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, ToastHelper.dipToPx(context, 16));
            contentLayout.addView(nightModeOptionView, params);
        }
    }

    public void showNightModeHint() {
        if (nightModeHintView == null) {
            nightModeHintView = LayoutInflater.from(context).inflate(R.layout.view_nightmode_hint, contentLayout, false);
            nightModeHintView.setOnClickListener(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nightModeHintView.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, ToastHelper.dipToPx(context, 16));
            contentLayout.addView(nightModeHintView, params);

            // A new Handler on the calling thread runs PostListHideProgressRunnable 3000 ms after
            // the hint first appears. Later calls schedule nothing, because the view already
            // exists.
            new Handler().postDelayed(new PostListHideProgressRunnable(this), 3000);
        }
    }

    protected void initFooter() {
        footView = new ListFootView(context);
        listView.addFooterView(footView);
    }

    /**
     * INVISIBLE rather than GONE keeps the header's space in the list while no forum data exists.
     */
    public void updateHeader() {
        if (forum == null) {
            headerView.setVisibility(View.INVISIBLE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            bindHeader();
        }
    }

    // 将论坛信息绑定至头部视图
    private void bindHeader() {
        // Also reached from onResume, the join and quit callbacks, and sign-in, where forum may
        // still be null.
        if (forum == null) {
            return;
        }

        if (!TextUtils.isEmpty(forum.pic)) {
            ImageLoaderUtil.displayImage(forum.pic, circleIconView);
        }
        circleNameView.setText(forum.name);

        // 有圈主时显示圈主列表，否则显示圈子简介
        if (forum.admins != null && forum.admins.length > 0) {
            // With admins "A" and "B" the text becomes "圈主：A，B". The flag puts a separator before
            // every name except the first.
            StringBuilder forumManager = new StringBuilder();
            forumManager.append("圈主：");
            boolean first = true;
            for (User user : forum.admins) {
                if (!first) {
                    forumManager.append("，");
                }
                forumManager.append(user.nickname);
                first = false;
            }
            circleContentView.setText(forumManager.toString());
        } else {
            circleContentView.setText(forum.intro);
        }

        // Joined state is read from the database on every bind. The follow button shows only when
        // the user has not joined; otherwise the app icon shows in its place.
        if (DaoProvider.getCircleDao(context).isJoined(1, forum.forumId)) {
            followIconView.setVisibility(View.INVISIBLE);
            appIconView.setVisibility(View.VISIBLE);
        } else {
            followIconView.setVisibility(View.VISIBLE);
            appIconView.setVisibility(View.INVISIBLE);
        }
        // The sign-in row swaps its icon, text and background by sign-in state. Each state has
        // separate night and day backgrounds, and a signed-in day row gets no background at all.
        if (forum.hasSignin) {
            signInTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_checked, 0, 0, 0);
            signInTextView.setText("已签到");
            if (ThemeManager.getInstance(this).isNightMode()) {
                signInLayout.setBackgroundResource(R.color.item_bg_color_default_night);
            } else {
                signInLayout.setBackgroundResource(0);
            }
        } else {
            signInTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_uncheck, 0, 0, 0);
            signInTextView.setText("圈签到");
            if (ThemeManager.getInstance(this).isNightMode()) {
                signInLayout.setBackgroundResource(R.color.item_list_bg_color_night);
            } else {
                signInLayout.setBackgroundResource(R.color.item_list_bg_color);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding here re-reads the joined state from the database each time the screen returns
        // to the front.
        bindHeader();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_icon:
                // 返回
                finish();
                break;
            case R.id.title_txt:
                // 滚动到列表顶部
                if (listView != null) {
                    // If more than 20 rows are above the view, it jumps straight to the top. From
                    // row 50 this is an instant setSelection(0); from row 10 the list scrolls
                    // smoothly instead.
                    if (listView.getFirstVisiblePosition() > 20) {
                        listView.setSelection(0);
                    } else {
                        listView.smoothScrollToPosition(0);
                    }
                }
                break;
            case R.id.title_right:
                // 发贴
                if (forum != null) {
                    // Posting needs both a loaded forum and a valid session. Without a session,
                    // only a login hint dialog is shown.
                    if (AccountManager.getInstance(this).isSessionValid()) {
                        // 已登录，进入发贴界面
                        Intent addIntent = new Intent(this, AddPostActivity.class);
                        addIntent.putExtra("extra_forum", forum);
                        startActivity(addIntent);
                        overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_stay);
                    } else {
                        // 未登录，提示登录
                        DialogUtils.showLoginHint(PostListActivity.this);
                    }
                }
                break;
            case R.id.title_right_1:
                // 切换列表显示模式
                int postMode = PreferenceHelper.getInstance(this).getInt("post_item_mode", 1);
                // The mode flips between 0 and 1, and the icon is set to match the new mode. The
                // value is saved before the adapter is switched, so the next onCreate starts in
                // the same mode.
                if (postMode == 0) {
                    modeToggleView.setImageResource(R.drawable.ic_menu_post_list);
                    postMode = 1;
                } else {
                    modeToggleView.setImageResource(R.drawable.ic_menu_post_abstract);
                    postMode = 0;
                }
                PreferenceHelper.getInstance(this).putInt("post_item_mode", postMode);
                if (adapter != null) {
                    adapter.setPageType(postMode);
                }
                break;
            case R.id.imageview:
                // 关注圈子或取消关注
                if (DaoProvider.getCircleDao(context).isJoined(1, forumId)) {
                    quitForum(forum);
                } else {
                    joinForum(forum);
                }
                break;
            case R.id.item_post_head_signin_layout:
                startSignIn();
                break;
            case R.id.item_post_head:
                // 圈子详情
                Intent intent = new Intent(this, ForumActivity.class);
                intent.putExtra("extra_forum", forum);
                startActivity(intent);
                break;
            case R.id.item_post_head_daren_layout:
                if (forum != null) {
                    Intent intent1 = new Intent(this, ForumRankActivity.class);
                    intent1.putExtra("extra_forum", forum);
                    startActivity(intent1);
                }
                break;
            case R.id.item_post_head_elite_layout:
                // 精华
                Analytics.onEvent(this, "click_elite_post");
                Intent intent2 = new Intent(this, CommonPostListActivity.class);
                intent2.putExtra("extra_forum_id", forumId);
                startActivity(intent2);
                break;
            case R.id.nightmode_option_root:
                // 隐藏夜间模式设置视图,切换到夜间模式
                nightModeOptionView.setVisibility(View.GONE);
                showNightModeHint();
                ThemeManager.getInstance(context).toggleNightMode();
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.valbelix.xueba.action.br.NIGHT_MODE"));
                PreferenceHelper.getInstance(context).putBoolean("theme_night_mode_hint", false);
                break;
            case R.id.nightmode_hint_root:
                // 隐藏夜间模式提示
                nightModeHintView.setVisibility(View.GONE);
                break;
            case R.id.nightmode_close:
                // 不再显示夜间模式提示
                nightModeOptionView.setVisibility(View.GONE);
                PreferenceHelper.getInstance(context).putBoolean("theme_night_mode_hint", false);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header rows, so they are subtracted. With one header, position
        // 1 maps to post 0.
        Post post = adapter.getPostAt(position - listView.getHeaderViewsCount());
        if (post != null) {
            // The current forum is passed on only when the post belongs to it; otherwise null is
            // passed.
            CommentListActivity.launch(context, post, -1L, forum != null && forum.forumId == post.forumId ? forum : null, null);
        }
    }

    /**
     * The base class calls this when joining begins, so the header is redrawn from the current
     * database state at once.
     */
    @Override
    protected void onJoinStart() {
        bindHeader();
    }

    @Override
    protected void onQuitStart() {
        bindHeader();
    }

    /**
     * A null timestamp marks a first-page request. A pull during paging is ignored, because the
     * guard also checks pagingTask.
     */
    protected void refresh() {
        if ((refreshTask == null || !refreshTask.isRunning())
                && (pagingTask == null || !pagingTask.isRunning())) {
            refreshTask = new ForumPostsTask(this, String.valueOf(forumId), null);
            refreshTask.setCallback(new PostListActivityLoadCallback(this));
            refreshTask.start();
        }
    }

    protected void loadMore() {
        if ((refreshTask == null || !refreshTask.isRunning())
                && (pagingTask == null || !pagingTask.isRunning())) {
            Post post;
            String timestamp = null;
            // Paging continues from the last item's lastCommentTime. An empty adapter, or a null
            // last item, sends a null timestamp, which the task treats as a refresh.
            if (adapter.getCount() > 0 && (post = (Post) adapter.getLastItem()) != null) {
                timestamp = String.valueOf(post.lastCommentTime);
            }
            pagingTask = new ForumPostsTask(context, String.valueOf(forumId), timestamp);
            pagingTask.setCallback(new PostListActivityPagingCallback(this));
            pagingTask.start();
        }
    }

    /**
     * The user must have joined the forum first, and a request is sent only if the forum is not
     * already signed in.
     */
    public void startSignIn() {
        if (forum != null) {
            if (!DaoProvider.getCircleDao(context).isJoined(1, forumId)) {
                ToastHelper.showToast(this, "加入圈子后才能签到哦~");
            } else {
                if (!forum.hasSignin) {
                    signInTask = new SignInTask(this);
                    signInTask.start();
                }
            }
        }
    }

    /**
     * Fetches one page of a forum's posts on a background thread. Its forumId is the outer id as a
     * String, which shadows the activity's int field.
     */
    class ForumPostsTask extends BaseApiTask {
        private String forumId;
        private String lastTime;

        public ForumPostsTask(Context context, String forumId, String lastTime) {
            super(context);
            this.forumId = forumId;
            this.lastTime = lastTime;
            setShowMessage(true);
        }

        @Override
        protected ApiResult runInBackground() {
            ApiResult apiResult = null;
            // No network gives result code 2 without a request. A null response or any exception
            // gives code 1. A non-null parseResponse result is returned as it stands.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                apiResult = ApiResult.of(2);
                return apiResult;
            }

            ForumApi forumApi = new ForumApi(context);
            try {
                HttpResponse httpResponse = forumApi.getPosts(forumId, null, null, lastTime);
                if (httpResponse != null) {
                    JSONObject jsonObject = httpResponse.toJSONObject();
                    apiResult = parseResponse(jsonObject);
                    if (apiResult == null) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        JSONArray postArray = dataObject.getJSONArray("posts");
                        int len = postArray.length();
                        List posts = new ArrayList(len);
                        for (int i = 0; i < len; i++) {
                            // Feed posts are always marked not pinned, so only entries from
                            // "top_posts" are flagged as top.
                            Post post = new Post(postArray.getJSONObject(i), 1, 1);
                            post.isTop = false;
                            posts.add(post);
                        }

                        // The third argument is true only for a refresh. The string came from
                        // String.valueOf(int), so parseInt gets it back.
                        DaoProvider.getCircleDao(context).savePosts(posts, Integer.parseInt(
                                forumId), lastTime == null);

                        // Only a refresh replaces forum, ads and pinned posts. The forum field is
                        // assigned here on the background thread.
                        if (lastTime == null) {
                            if (dataObject.has("forum")) {
                                forum = new Forum(dataObject.getJSONObject("forum"), 0, null, 0);
                            }

                            String adsString = dataObject.optString("ads");
                            saveAds(adsString, PostListActivity.this.forumId);
                            adList = PackageUtils.parseBlockedApps(context, adsString);

                            // while refresh, lastTime is null
                            headerCount = 0;
                            String topPosts = dataObject.optString("top_posts");
                            saveTopPosts(topPosts, PostListActivity.this.forumId);
                            if (!TextUtils.isEmpty(topPosts)) {
                                // With 2 pinned posts and 20 feed posts, the result holds 22 posts
                                // in that order, and headerCount is 2.
                                List topList = parseTopPosts(topPosts);
                                if (topList != null && topList.size() > 0) {
                                    headerCount = topList.size();
                                    // 置顶贴放在列表最前
                                    topList.addAll(posts);
                                    apiResult = ApiResult.of(0, null, topList);
                                    return apiResult;
                                }
                            }
                        }
                        apiResult = ApiResult.of(0, null, posts);
                    }
                } else {
                    apiResult = ApiResult.of(1);
                }
            } catch (Exception e) {
                apiResult = ApiResult.of(1);
            }

            return apiResult;
        }
    }

    /**
     * 签到task
     */
    class SignInTask extends BaseApiTask {
        public SignInTask(Context context) {
            super(context);
            setShowMessage(true);
        }

        @Override
        protected ApiResult runInBackground() {
            ApiResult apiResult = null;
            ForumApi forumApi = new ForumApi(context);
            try {
                // Uses the activity's int forumId. A null response or any exception gives code 1,
                // and a response with no error from parseResponse gives code 0.
                HttpResponse response = forumApi.signIn(forumId);
                if (response == null) {
                    apiResult = ApiResult.of(1);
                } else {
                    JSONObject jsonObject = response.toJSONObject();
                    apiResult = parseResponse(jsonObject);
                    if (apiResult == null) {
                        apiResult = ApiResult.of(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                apiResult = ApiResult.of(1);
            }

            return apiResult;
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The dialog is created on first use and reused by later sign-ins. Its message is set
            // again on each start.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostListActivity.this);
            }
            progressDialog.setMessage(getString(R.string.circle_posting));
            DialogUtils.showDialog(progressDialog);
        }

        @Override
        protected void onFinish(ApiResult apiResult) {
            super.onFinish(apiResult);
            DialogUtils.dismissDialog(progressDialog);
            // On code 0 only, the forum is marked as signed in locally and the header is redrawn.
            // Other codes only close the dialog.
            if (apiResult.type == 0) {
                forum.hasSignin = true;
                bindHeader();
                ToastHelper.showToast(context, "签到成功");
            }
        }
    }

    /**
     * Reads cached ads, pinned posts and feed posts from the database on a background thread, then
     * passes them to the adapter on finish.
     */
    class LocalPostsTask extends ApiRequest {

        @Override
        protected void onFinish(Object result) {
            applyPosts((List) result);
        }

        @Override
        protected Object runInBackground() {
            return loadPosts();
        }

        protected List loadPosts() {
            adList = loadAds(forumId);

            List tops = loadTopPosts(forumId);
            List normals = DaoProvider.getCircleDao(PostListActivity.this).getPosts(forumId);
            List posts;
            // headerCount here is the pinned count plus 3; with 2 pinned posts it becomes 5. The
            // pinned list is extended in place with the stored feed posts.
            if (tops == null) {
                posts = normals;
                headerCount = 3;
            } else {
                posts = tops;
                headerCount = tops.size() + 3;
                posts.addAll(normals);
            }
            return posts;
        }

        protected void applyPosts(List posts) {
            // The base onFinish runs before the adapter refresh. The list is then passed to
            // UiUtil.refreshDelayed, so a network refresh follows the cached view.
            super.onFinish(posts);
            if (adapter != null) {
                adapter.refresh(posts, adList, headerCount);
            }
            UiUtil.refreshDelayed(refreshListView);
        }
    }

    /**
     * Returns null when the column is empty, when no row matches, or when the query throws. The
     * finally block closes the cursor even on the early return.
     */
    public List loadTopPosts(int forumId) {
        Cursor cursor = null;
        List topPosts = null;
        try {
            cursor = DaoProvider.getDatabaseAccess(this).query("SELECT top_post FROM forum WHERE forum_id = ?",
                    new String[] {
                        String.valueOf(forumId)
                    });
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                String topPostString = cursor.getString(0);
                if (TextUtils.isEmpty(topPostString)) {
                    return null;
                }
                topPosts = parseTopPosts(topPostString);
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return topPosts;
    }

    /**
     * Every parsed post is marked pinned. Empty or malformed JSON gives null, and a bad element
     * stops parsing: if the second of three fails, only the first is returned.
     */
    public List parseTopPosts(String text) {
        List topPosts;
        try {
            if (!TextUtils.isEmpty(text)) {
                JSONArray topPostArray = new JSONArray(text);
                int len = topPostArray.length();
                topPosts = new ArrayList(len);
                for (int i = 0; i < len; i++) {
                    try {
                        Post post = new Post(topPostArray.getJSONObject(i), 1, 1);
                        post.isTop = true;
                        topPosts.add(post);
                    } catch (Exception e) {
                        // 解析出错时返回已解析的部分
                        return topPosts;
                    }
                }
                return topPosts;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void saveTopPosts(String jsonString, int forumId) {
        // Null or empty input is stored as "", which loadTopPosts later reads back as null.
        if (TextUtils.isEmpty(jsonString)) {
            jsonString = "";
        }
        ContentValues values = new ContentValues();
        values.put("top_post", jsonString);
        DaoProvider.getDatabaseAccess(this).update("forum", values, "forum_id = ?", new String[] {
            String.valueOf(forumId)
        });
    }

    /**
     * Any exception is swallowed, and null is returned when no row matches. The cursor is closed
     * in every case.
     */
    public List loadAds(int forumId) {
        Cursor cursor = null;
        List adList = null;
        try {
            cursor = DaoProvider.getDatabaseAccess(this).query("SELECT ads FROM forum WHERE forum_id = ?",
                    new String[] {
                        String.valueOf(forumId)
                    });
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                adList = PackageUtils.parseBlockedApps(this, cursor.getString(0));
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.closeCursor(cursor);
        }
        return adList;
    }

    public void saveAds(String jsonString, int forumId) {
        // Only null is replaced with "". The stored text is read back by loadAds and parsed with
        // parseBlockedApps.
        if (jsonString == null) {
            jsonString = "";
        }
        ContentValues values = new ContentValues();
        values.put("ads", jsonString);
        DaoProvider.getDatabaseAccess(this).update("forum", values, "forum_id = ?", new String[] {
            String.valueOf(forumId)
        });
    }

    private void setupTheme() {
        // Maps header view ids to theme attributes, so the header recolours when the theme
        // changes.
        ThemeAttrBinder headerBinder = new ThemeAttrBinder((ViewGroup) headerView);
        headerBinder.setBackgroundAttr(R.id.item_post_head, R.attr.item_list_bg_color);
        headerBinder.setBackgroundAttr(R.id.item_post_head_daren_layout, R.attr.item_list_bg_color);
        headerBinder.setBackgroundAttr(R.id.item_post_head_elite_layout, R.attr.item_list_bg_color);
        headerBinder.setBackgroundAttr(R.id.item_post_head_signin_layout, R.attr.item_list_bg_color);
        headerBinder.setBackgroundColorAttr(R.id.ll_head_menu_bg, R.attr.item_background_drawable);
        headerBinder.setBackgroundColorAttr(R.id.v_head_divide2, R.attr.dividing_line_color);
        headerBinder.setBackgroundColorAttr(R.id.v_head_divide4, R.attr.dividing_line_color);
        headerBinder.setBackgroundColorAttr(R.id.v_head_divide5, R.attr.dividing_line_color);

        // Covers view ids from the item layouts of both list modes, so either layout is themed
        // inside the list.
        ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
        listBinder.setBackgroundAttr(R.id.ll_root_bg, R.attr.item_list_bg_color);
        listBinder.setTextColorAttr(R.id.item_post_content, R.attr.item_text_color);

        listBinder.setBackgroundAttr(R.id.ll_item_post_content, R.attr.item_list_bg_color);
        listBinder.setTextColorAttr(R.id.item_post_content_text, R.attr.item_text_color);

        listBinder.setBackgroundAttr(R.id.ll_toop_root, R.attr.item_list_bg_color);
        listBinder.setBackgroundAttr(R.id.ll_abstract_root, R.attr.item_list_bg_color);
        listBinder.setBackgroundAttr(R.id.item_post_linear, R.attr.item_background_drawable);
        listBinder.setTextColorAttr(R.id.item_comment_content, R.attr.item_text_color);
        listBinder.setBackgroundColorAttr(R.id.divide, R.attr.dividing_line_color);
        listBinder.setBackgroundColorAttr(R.id.list_divide, R.attr.dividing_line_color);

        // The title bar and list backgrounds are combined with both binders into the inherited
        // themeApplier.
        themeApplier = new ThemeBuilder(this)
                .background(R.id.rl_title_bg, R.attr.title_background_color)
                .background(R.id.listview, R.attr.page_background_color)
                .binder(headerBinder)
                .binder(listBinder)
                .build();
    }
}
