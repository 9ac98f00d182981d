/*
 * Shows the comments of one forum post in three tabs, with a reply bar for writing and sending a
 * comment that can carry one picked or photographed image and @mentions. readIntent resolves the
 * post and its id from a custom-scheme URI or from extras, preferring the copy in the local store,
 * and onCreate closes the screen when no positive id results. sendComment checks the draft and
 * hands a PostDraft to SendTask, which uploads any image, posts the comment and reacts to the
 * result type. The mention list, the text builder, pickIndex and the image Uri stored as
 * addImageButton's tag are shared between the input handlers and the send path.
 */
package com.valbelix.xueba.ui.circle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.ToolsAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.config.PickImageManager;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.config.ShareHelper;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.ShareAction;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.favor.FavorPost;
import com.valbelix.xueba.receiver.RefreshVipEmotionReceiver;
import com.valbelix.xueba.task.ImageUploadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.PostDraft;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BasePickImageActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.view.BaseTitleView;
import com.valbelix.xueba.view.EmotionEditText;
import com.valbelix.xueba.view.EmotionView;
import com.valbelix.xueba.view.TabTitleView;
import com.valbelix.xueba.view.TabTitleViewThree;
import com.valbelix.xueba.view.VerifyCodeDialog;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements its own click, text, grid-item, share, emotion-panel and tab callbacks, so one
 * instance is registered as the listener for all of those widgets.
 */
public class CommentListActivity extends BasePickImageActivity implements View.OnClickListener,
		View.OnFocusChangeListener, TextWatcher, AdapterView.OnItemClickListener, ShareHelper.ShareCallback,
		EmotionView.EmotionPanelListener, TabTitleView.TabChangeListener {

    /**
     * Adds only the extras that carry a value: a non-null post, a positive id, a non-null forum
     * and a non-empty source. When a post is given, readIntent takes the id from the post and
     * ignores extra_post_id.
     */
    public static void launch(Context context, Post post, long postId, Forum forum, String from) {
        Intent intent = new Intent(context, CommentListActivity.class);
        if (post != null) {
            intent.putExtra("extra_post", post);
        }
        if (postId > 0) {
            intent.putExtra("extra_post_id", postId);
        }
        if (forum != null) {
            intent.putExtra("extra_forum", forum);
        }
        if (!TextUtils.isEmpty(from)) {
            intent.putExtra("extra_from", from);
        }
        context.startActivity(intent);
    }

	protected Post post;
	protected Forum forum;
	/**
	 * -1 means no post resolved; onCreate finishes the activity for any value of zero or less.
	 */
	protected long postId = -1;

	// 内容页面
	protected EmotionEditText contentEdit;
	protected CircleImageView addImageButton;
	protected ImageView emotionButton;
	protected EmotionView emotionView;
	protected TextView sendButton;
	protected View replyLayout;
	RelativeLayout toolsLayout;
	private GridView toolGrid;

	private List toolItems;
	/**
	 * Slot of the image being picked, 0 album or 1 camera. pickImage sets it before launching the
	 * picker, and onImagePicked reads it afterwards.
	 */
	int pickIndex;
	private RefreshVipEmotionReceiver vipEmotionReceiver;

	/**
	 * A non-null thumbnail marks the slot that currently holds the chosen image. Only one of the
	 * two image slots has one at a time.
	 */
	public class ToolItem {

		public int iconRes;
		public String label;
		public Bitmap thumbnail;

		ToolItem(int icon, String name) {
			iconRes = icon;
			label = name;
		}
	}

	public TabTitleViewThree titleView;

	protected FragmentSwitcher tabHelper;

	/**
	 * Mirrors the favorites store for this post and user; refreshTitleMenu sets it and toggleFavor
	 * flips it.
	 */
	protected boolean favored;
	protected ShareHelper shareHelper;

	protected String from;

	// ----------------------------------------------------------------------
	// 用户信息
	protected long userId = 0;
	/**
	 * Users currently mentioned in the text; pruned against the text before the selector opens and
	 * replaced by the selector's result.
	 */
	private ArrayList<User> aiteUsers;
	private SpannableStringBuilder contentBuilder;

	// ----------------------------------------------------------------------
	// 消息流程
	protected ProgressDialog progressDialog;
	protected PostDraft pendingComment;
	protected CommentListActivity.SendTask sendTask;

	private ToolsAdapter toolAdapter;
	/**
	 * True only for scheme launches without a "from" extra; finish then starts SplashActivity.
	 */
	protected boolean fromScheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first, since the id check below and the analytics source both depend on it.
		readIntent();

		// Reached, for example, by a scheme URI whose post_id is missing or cannot be parsed as a
		// number.
		if (postId <= 0) {
			finish();
			return;
		}

		User user = AccountManager.getInstance(this).getUser();
		if (user != null) {
			userId = Long.parseLong(user.uid);
		}

		ShareSDK.initSDK(this);
		// The theme is set before initViews calls setContentView, which is where it takes effect
		// on the inflated views.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		// Read for every launch path, so it stays null when the intent has no such extra.
		forum = getIntent().getParcelableExtra("extra_forum");
		initViews();

		// With an id but no post found in the local store, the reply bar is hidden and no menu is
		// built.
		updateReplyBar();

		// Fallback source label for the click_post analytics event.
		if (TextUtils.isEmpty(from)) {
			from = "圈子列表";
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("from", from);
		Analytics.onEvent(this, "click_post", values);

		titleView.setCurrentTab(0);
		setupThemeAttrs();
		// Registered here and unregistered in onDestroy; the null check there covers an activity
		// that finished before reaching this point.
		vipEmotionReceiver = new RefreshVipEmotionReceiver(this, emotionView);
		vipEmotionReceiver.register();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (vipEmotionReceiver != null) {
			vipEmotionReceiver.unregister();
			vipEmotionReceiver = null;
		}
	}

	private void readIntent() {
		Intent intent = getIntent();
		if ("valbelix".equals(intent.getScheme())) {
			Uri uri = intent.getData();
			String fromIntent = intent.getStringExtra("from");
			if (uri != null) {
				// An id that fails to parse, or a store lookup that throws, resets both values, so
				// onCreate closes the screen.
				String str = uri.getQueryParameter("post_id");
				if (!TextUtils.isEmpty(str)) {
					try {
                        postId = Long.valueOf(str);
						post = DaoProvider.getCircleDao(this).getPost(postId);
					} catch (Exception e) {
						postId = -1;
						post = null;
					}
				}
			}
			// A scheme launch without a "from" extra is labelled "跳转" and marked fromScheme, which
			// changes what finish does.
			if (!TextUtils.isEmpty(fromIntent)) {
				from = fromIntent;
			} else {
				from = "跳转";
				fromScheme = true;
			}
		} else {
			post = intent.getParcelableExtra("extra_post");
			from = intent.getStringExtra("extra_from");
			// 从详情页未获得post, 尝试从intent中读取postId
			if (post == null) {
                // When no id extra exists either, -1 is looked up and postId stays -1, so onCreate
                // finishes.
                postId = getIntent().getLongExtra("extra_post_id", -1);
				post = DaoProvider.getCircleDao(this).getPost(postId);
			} else {
				Post newPost;
				// Posts with localType 1 are reloaded by id alone, others by id and type; a stored
				// copy replaces the passed post when one is found.
				if (post.localType == 1) {
					newPost = DaoProvider.getCircleDao(this).getPost(post.postId);
				} else {
					newPost = DaoProvider.getCircleDao(this).getPostByType(post.postId, post.localType);
				}
				if (newPost != null) {
					post = newPost;
				}
                // The id always comes from the post on this path, so extra_post_id is ignored
                // whenever a post was passed.
                postId = post.postId;
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void finish() {
		// When the screen was opened from a scheme link while MainActivity is not active,
		// SplashActivity is started before closing.
		if (!MainActivity.active && fromScheme == true) {
			startActivity(new Intent(this, SplashActivity.class));
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// 点击返回之后隐藏输入面板
		if (emotionView.isShowing()) {
			emotionView.hide();
		} else if (toolsLayout.getVisibility() == View.VISIBLE) {
			toolsLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_post_comment_num:
			contentEdit.requestFocus();
			TextInputHelper.showKeyboard(this, contentEdit);
			break;
		case R.id.item_comment_reply_image:
			// The tool list and adapter are built once, on the first tap; their order fixes the
			// positions onItemClick and pickImage rely on.
			if (toolItems == null) {
				toolItems = new ArrayList();
				toolItems.add(new ToolItem(R.drawable.ic_post_add_pic, "图片"));
				toolItems.add(new ToolItem(R.drawable.ic_post_add_camera, "拍照"));
				toolItems.add(new ToolItem(R.drawable.ic_post_add_aite, "@好友"));
				toolAdapter = new ToolsAdapter(this, toolItems);
				toolGrid.setAdapter(toolAdapter);
				toolGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
				toolGrid.setOnItemClickListener(this);
			}
			// The emotion panel and keyboard are closed so only the tool grid is shown below the
			// input.
			emotionView.hide();
			TextInputHelper.hideKeyboard(this, contentEdit);
			toolsLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.item_comment_reply_emotion:
			// Toggles between the emotion panel and the keyboard; the tool grid is closed in both
			// cases.
			if (emotionView.getVisibility() == View.GONE) {
				contentEdit.requestFocus();
				emotionView.show(contentEdit);
				TextInputHelper.hideKeyboard(this, contentEdit);
			} else {
				contentEdit.requestFocus();
				emotionView.hide();
				TextInputHelper.showKeyboard(this, contentEdit);
			}
			toolsLayout.setVisibility(View.GONE);
			break;
		case R.id.item_comment_reply_send:
			sendComment();
			break;
		}
	}

	@Override
	protected void onImageRemoved() {
		// Clears both slot thumbnails and the Uri tag, so the next sendComment sends no image.
		// Does nothing before the tool grid has been built.
		if (toolItems != null && toolAdapter != null) {
			((ToolItem) toolItems.get(0)).thumbnail = null;
			((ToolItem) toolItems.get(1)).thumbnail = null;
			toolAdapter.setItems(toolItems);
			addImageButton.setTag(null);
		}
	}

	@Override
	protected void onImagePicked(final Uri uri) {
		if (toolItems != null && toolAdapter != null) {
			// Only one image is kept: the other slot's thumbnail is cleared. For example, with
			// pickIndex 1 (camera), typeIndex is 0 and the album thumbnail is removed.
			final int typeIndex = pickIndex == 0 ? 1 : 0;
			((ToolItem) toolItems.get(typeIndex)).thumbnail = null;
			((ToolItem) toolItems.get(pickIndex)).thumbnail = PicUtils.decodeSampledBitmap(CommentListActivity.this,
					uri, 80, 80, false);
			toolAdapter.setItems(toolItems);
			// The tag is how sendComment finds the image to send.
			addImageButton.setTag(uri);
		}
	}

	/**
	 * The chosen option ("替换" or "删除") is handled by DeleteCommentConfirmListener for this slot
	 * type.
	 */
	public void showReplaceMenu(final int type) {
		CharSequence[] items = new String[] { "替换", "删除" };
		new AlertDialog.Builder(this).setItems(items, new DeleteCommentConfirmListener(this, type)).create().show();
	}

	@Override
	public void onShow() {
		// Reads the keyboard icon from the current theme while the emotion panel is shown; onHide
		// restores the emotion icon. The TypedArray is recycled after each read.
		TypedArray drawable = this.getTheme().obtainStyledAttributes(new int[] { R.attr.input_tools_keyboard });
		emotionButton.setBackgroundResource(drawable.getResourceId(0, 0));
		drawable.recycle();
	}

	@Override
	public void onHide() {
		TypedArray drawable = this.getTheme().obtainStyledAttributes(new int[] { R.attr.input_tools_emotion });
		emotionButton.setBackgroundResource(drawable.getResourceId(0, 0));
		drawable.recycle();
	}

	// ----------------------------------------------------------------------
	private void initViews() {
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_comment_list);
		// 初始化标题栏
		titleView = (TabTitleViewThree) findViewById(R.id.comment_title);
        titleView.rightButton.setImageResource(R.drawable.ic_menu_more);
        titleView.rightButton.setVisibility(View.VISIBLE);
        titleView.tabText1.setText("全部");
        titleView.tabText2.setText("倒序");
        titleView.tabText3.setText("楼主");
		titleView.setOnTabChangeListener(this);

		// ShareHelper uses the title view and reports the chosen platform back through
		// selectShareTarget.
		shareHelper = new ShareHelper(this, titleView);
		shareHelper.setShareCallback(this);

		contentEdit = (EmotionEditText) findViewById(R.id.item_comment_reply_content);
		addImageButton = (CircleImageView) findViewById(R.id.item_comment_reply_image);
		emotionButton = (ImageView) findViewById(R.id.item_comment_reply_emotion);
		emotionView = (EmotionView) findViewById(R.id.widget_emotion);
		sendButton = (TextView) findViewById(R.id.item_comment_reply_send);
		toolGrid = (GridView) findViewById(R.id.gv_post_add_tools_view);
		toolsLayout = (RelativeLayout) findViewById(R.id.rl_post_add_tools_view);

		emotionView.setOnEmotionClickListener(this);
		emotionView.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		addImageButton.setOnClickListener(this);
		emotionButton.setOnClickListener(this);
		contentEdit.setOnTouchListener(new CommentTouchListener(this));
		contentEdit.addTextChangedListener(this);
		replyLayout = findViewById(R.id.item_comment_reply);
		// Tab fragments are placed into real_tabcontent; setupTabs registers them right after.
		tabHelper = new FragmentSwitcher(this, getSupportFragmentManager(), R.id.real_tabcontent);
		setupTabs();
	}

	private void setupTabs() {
		// All three tabs use FragmentCommentList and differ only in extra_order_local: 1 for "全部",
		// 2 for "倒序", 3 for "楼主", matching tab ids 0, 1 and 2.
		Bundle args1 = new Bundle();
		args1.putInt("extra_order_local", 1);
		tabHelper.addTab(0, "tab1", FragmentCommentList.class, args1);

		Bundle args2 = new Bundle();
		args2.putInt("extra_order_local", 2);
		tabHelper.addTab(1, "tab2", FragmentCommentList.class, args2);

		Bundle args3 = new Bundle();
        args3.putInt("extra_order_local", 3);
        tabHelper.addTab(2, "tab3", FragmentCommentList.class, args3);
	}

	protected int currentTab = 0;
    public int spareCount = 0;
	public int spareIndex;
    /**
     * When set, every tab change also refreshes the shown list.
     */
    public boolean needRefresh = false;
	public boolean spareFlag = false;

	@Override
	public void onTabChanged(int tabId) {
		// Switches first, then refreshes if needRefresh is set or the selected tab is the current
		// one, so tapping the open tab again reloads it. currentTab is updated only after that
		// comparison.
		tabHelper.setCurrentTabById(tabId);
        if (needRefresh) {
			refreshComments();
		}
		if (currentTab == tabId) {
			refreshComments();
		}
		currentTab = tabId;
		hideEmotionAndTools();
	}

	public void refreshComments() {
		// Asks whatever fragment is in the tab container to reload; nothing happens when it does
		// not implement TabListener.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
		if (fragment != null && fragment instanceof FragmentSwitcher.TabListener) {
			((FragmentSwitcher.TabListener) fragment).onTabChanged();
		}
	}

	public void updateReplyBar() {
		if (post == null) {
			// INVISIBLE keeps the bar's space in the layout while hiding it.
			replyLayout.setVisibility(View.INVISIBLE);
		} else {
			replyLayout.setVisibility(View.VISIBLE);
			refreshTitleMenu();
		}
	}

	public void refreshTitleMenu() {
		if (post != null) {
			// The menu is cleared and rebuilt on each call so the favor and night-mode labels
			// match the current state; toggleFavor calls this after each change.
			titleView.clearMenu();

			BaseTitleView.MenuItem2 mniFavor = new BaseTitleView.MenuItem2();
			// Favorites are looked up with type 1 and the post id as a string, the same keys
			// removeFavor uses.
			if (DaoProvider.getListingStore(this).isFavored(userId, 1, String.valueOf(post.postId))) {
                favored = true;
                mniFavor.iconRes = R.drawable.ic_menu_unfavor;
                mniFavor.label = "取消收藏";
			} else {
                favored = false;
                mniFavor.iconRes = R.drawable.ic_menu_favor;
                mniFavor.label = "收藏";
			}
            mniFavor.listener = new RefreshClickListener(this);
            titleView.addMenuItem(mniFavor);

			BaseTitleView.MenuItem2 mniNightMode = new BaseTitleView.MenuItem2();
			if (PreferenceHelper.getInstance(this).getBoolean("theme_night_mode", false)) {
                mniNightMode.iconRes = R.drawable.ic_menu_day;
                mniNightMode.label = "白天模式";
			} else {
                mniNightMode.iconRes = R.drawable.ic_menu_night;
                mniNightMode.label = "夜间模式";
			}
            mniNightMode.listener = new NightModeClickListener(this);
            titleView.addMenuItem(mniNightMode);

            BaseTitleView.MenuItem2 jumpPage = new BaseTitleView.MenuItem2();
            jumpPage.label = "跳页";
            jumpPage.iconRes = R.drawable.ic_jumppage;
            jumpPage.listener = new ShareClickListener(this);
            titleView.addMenuItem(jumpPage);

			// Share entries are appended after the three custom items.
			if (post != null) {
				shareHelper.addShareMenuItems();
			}
		}
	}

	@Override
	public void selectShareTarget(int shareType) {
		if (post != null) {
			String shareUrl = ForumApi.getForumUrl(this, postId);

			ShareAction shareAction = new ShareAction();
			shareAction.title = post.title;
			shareAction.text = post.content;
			shareAction.link = shareUrl;
			// No usable picture falls back to the forum picture; share types 1 and 2 get the first
			// picture's thumbnail, others its full URL. For example, shareType 2 on a post with
			// pictures uses pics[0].thumbUrl.
			if (post.pics == null || post.pics.length <= 0 || post.pics[0] == null) {
				shareAction.imageUrl = post.forumPic;
			} else if (shareType == 2 || shareType == 1) {
				shareAction.imageUrl = post.pics[0].thumbUrl;
			} else {
				shareAction.imageUrl = post.pics[0].url;
			}
			shareAction.platform = shareType;
			shareHelper.share(shareAction);
		}
	}

	public void hideEmotionAndTools() {
		TextInputHelper.hideKeyboard(this, contentEdit);
		emotionView.hide();
		toolsLayout.setVisibility(View.GONE);
	}

	public void showKeyboard() {
		contentEdit.requestFocus();
		TextInputHelper.showKeyboard(this, contentEdit);
	}

	/**
	 * Updates the local store, then starts a favorite sync and rebuilds the menu so its label
	 * flips.
	 */
	public void toggleFavor() {
		if (favored) {
			DaoProvider.getListingStore(this).removeFavor(userId, 1, String.valueOf(post.postId));
			favored = false;

			HashMap<String, String> values = new HashMap<String, String>();
			values.put("name", "取消收藏话题");
			Analytics.onEvent(this, "click_favor", values);

			ToastHelper.show(this, R.string.favor_remove);
		} else {
			FavorPost favPost = new FavorPost(post, userId);
			DaoProvider.getListingStore(this).addFavor(favPost);
            favored = true;

			HashMap<String, String> values = new HashMap<String, String>();
			values.put("name", "收藏话题");
			Analytics.onEvent(this, "click_favor", values);

			ToastHelper.show(this, R.string.favor_add);
		}

		UpdateDataService.startFavorSync(this, true);
        refreshTitleMenu();
	}

	public void sendComment() {
		// Checks run in order: login, a send already running, text empty after trimming, then
		// length. A 501-character text is rejected; the limit counts the untrimmed text.
		if (!AccountManager.getInstance(this).isSessionValid()) {
			DialogUtils.showLoginHint(this);
			return;
		}
		if (sendTask != null && sendTask.isRunning()) {
			return;
		}

		String content = contentEdit.getEditableText().toString();
		if (TextUtils.isEmpty(content.trim())) {
			ToastHelper.show(this, R.string.circle_comment_empty);
			return;
		}
		if (content.length() > 500) {
			ToastHelper.show(this, R.string.circle_comment_content_exceed);
			return;
		}
		logger.debug(content);
		Uri image = null;
		Uri[] images = null;
		// The image Uri comes from the tag set by onImagePicked and cleared by onImageRemoved.
		if (addImageButton.getTag() != null) {
			image = (Uri) addImageButton.getTag();
			images = new Uri[] { image };
		}
		// Created once and reused by every SendTask through showProgress and onResult.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		// Stays an empty string when nobody was mentioned; otherwise joinMentionedNames builds it
		// from the mention list and the text.
		String atid = "";
		if (aiteUsers != null) {
			atid = StringUtils.joinMentionedNames(aiteUsers, content);
		}
		pendingComment = new PostDraft(String.valueOf(post.postId), content, images, null, atid);
		startSend(pendingComment);
	}

	public void startSend(PostDraft comment) {
		// A new task is made per send; the field is kept so sendComment can skip while it is
		// running.
		sendTask = new CommentListActivity.SendTask(this, comment);
		sendTask.execute(new Void[0]);
	}

	public void showTip(String img) {
		// result.data from a captcha response is passed in as the code image; CommentTextCallback
		// handles what the user enters.
		new VerifyCodeDialog(this, new CommentTextCallback(this)).showCode(img);
	}

	/**
	 * Inner class, so it reads and clears the activity's dialog, input and mention list directly.
	 */
	class SendTask extends ImageUploadTask {

		private PostDraft comment;

		@Override
		protected void onResult(Object result) {
			onResult((ApiResult) result);
		}

		@Override
		protected Object doInBackground() {
			return buildResult();
		}

		public SendTask(Context context, PostDraft comment) {
			super(context);
			this.comment = comment;
			// Uploads are tagged with the "forum" category; messages and captcha handling are
			// switched on in the base task.
			category = "forum";
			setShowMessage(true);
			setCaptchaEnabled(true);
		}

		protected ApiResult buildResult() {
			ApiResult result = null;
			// Result types: 2 no network, 1 image upload failure or any exception, 6 no response,
			// otherwise the parsed result, or 0 when parsing returns null.
			if (!NetworkUtils.isConnected(context)) {
				result = ApiResult.of(2);
				return result;
			}
			// Images are uploaded only while the draft has no tag yet; the tag is stored on the
			// draft, so sending the same draft again skips the upload.
			if (comment.images != null && TextUtils.isEmpty(comment.tag)) {
				String tag = uploadImages(comment.images);
				if (tag == null) {
					result = ApiResult.of(1);
					return result;
				}
				comment.tag = tag;
			}
			try {
				ForumApi api = new ForumApi(context);
				HttpResponse response = api.addPost(comment);
				if (response == null) {
					result = ApiResult.of(6);
				} else {
					result = parseResponse(response.getContent());
					if (result == null) {
						result = ApiResult.of(0);
					}
				}

			} catch (Exception e) {
				result = ApiResult.of(1);
			}
			return result;
		}

		@Override
		protected void showProgress() {
			super.showProgress();
			// Shows the shared dialog created in sendComment with the posting message.
			progressDialog.setMessage(CommentListActivity.this.getString(R.string.circle_posting));
			DialogUtils.showDialog(progressDialog);
		}

		protected void onResult(final ApiResult result) {
			super.onResult(result);
			DialogUtils.dismissDialog(progressDialog);
			HashMap<String, String> values = new HashMap<String, String>();
			// Type 0 clears the text, panels, mentions and image; 1 shows a failure toast; 4 and 5
			// open the captcha dialog; 3 only records the server message. Other types fall through
			// to analytics only.
			switch (result.type) {
			case 0:
				ToastHelper.show(CommentListActivity.this, R.string.http_send_ok);
				values.put("状态", "成功");
				contentEdit.setText("");
				contentEdit.clearFocus();
				TextInputHelper.hideKeyboard(CommentListActivity.this, contentEdit);
				emotionView.hide();
				toolsLayout.setVisibility(View.GONE);
				if (aiteUsers != null && aiteUsers.size() > 0) {
					Analytics.onEvent(CommentListActivity.this, "action_at");
					aiteUsers.clear();
				}
				onImageRemoved();
				break;
			case 1:
				values.put("状态", "失败");
				ToastHelper.show(CommentListActivity.this, R.string.http_send_failed);
				break;
			case 4:
			case 5:
				// Only a wrong captcha (type 5) shows the server's message before the captcha
				// dialog.
				if (result.type == 5 && !TextUtils.isEmpty(result.message)) {
					ToastHelper.show(CommentListActivity.this, result.message);
				}
				if (result.type == 4) {
					values.put("状态", "输入验证码");
				}
				if (result.type == 5) {
					values.put("状态", "验证码错误");
				}
				showTip((String) result.data);
				break;
			case 3:
				values.put("状态", "（服务器）" + result.message);
				break;
			}
			// Records whether the sent draft had an image alongside the status.
			if (comment.images == null) {
				values.put("图", "无图");
			} else {
				values.put("图", "有图");
			}
			Analytics.onEvent(CommentListActivity.this, "click_add_comment", values);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// The test looks at the last character of the whole text, not the inserted one. Typing "hi
		// @" gives start 3, length 4, and a final "@", so the selector opens.
		if (start <= contentEdit.getText().length() - 1 && "@".equals(text.toString().substring(text.length() - 1))) {
			openAiteSelector();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions match the tool list order; the first two go through showPickMenu with the
		// replace wording for that slot.
		switch (position) {
		case 0:
			final String[] imageItems = new String[] { "替换图片", "取消" };
			showPickMenu(0, toolItems, imageItems);
			break;
		case 1:
			final String[] cameraItems = new String[] { "替换拍照", "取消" };
			showPickMenu(1, toolItems, cameraItems);
			break;
		case 2:
			openAiteSelector();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Share results are passed to the QQ manager before this screen handles its own request.
		QqShareManager.getInstance(this).onShareActivityResult(requestCode, resultCode, data);
		// Request code 1 is the mention selector started by openAiteSelector; result code 20 is
		// its success result.
		if (requestCode == 1 && resultCode == 20) {
			// 选择@后的回调
			contentBuilder = new SpannableStringBuilder(contentEdit.getText());
			// Removes the trailing "@" that was typed to open the selector, so it is not left
			// beside the inserted mention.
			if (contentBuilder.length() > 0 && contentBuilder.toString().substring(contentBuilder.length() - 1).equals("@")) {
				contentBuilder.replace(contentBuilder.length() - 1, contentBuilder.length(), "");
			}
			ArrayList<String> deleteList = new ArrayList<String>();
			if (aiteUsers == null) {
				aiteUsers = new ArrayList<User>();
			}
			ArrayList<User> selectedUsers = (ArrayList<User>) data.getSerializableExtra("selected");
			// Users in the old list but not in the new selection have their "@name " text removed.
			for (User user : aiteUsers) {
				if (!selectedUsers.contains(user)) {
					deleteList.add(user.nickname);
				}
			}
			for (String deleteName : deleteList) {
				String name = "@" + deleteName + " ";
				int index = contentBuilder.toString().indexOf(name);
				contentBuilder.replace(index, index + name.length(), "");
			}
			// Only newly selected users get a mention inserted, at the input's cursor position.
			for (User user : selectedUsers) {
				if (!aiteUsers.contains(user)) {
					TextInputHelper.insertMention(this, contentEdit.getSelectionStart(), user.nickname, contentBuilder);
				}
			}
			aiteUsers = selectedUsers;
			contentEdit.setText(contentBuilder);
			contentEdit.setSelection(contentBuilder.length());
			// 延迟200ms后拉起Keyboard
			contentEdit.postDelayed(new ShowCommentInputRunnable(this), 200);
		}
	}

	private void openAiteSelector() {
		contentBuilder = new SpannableStringBuilder(contentEdit.getText());
		if (aiteUsers != null) {
			// Drops users whose "@nickname " no longer appears in the text; iterating backwards
			// keeps removal from skipping entries.
			for (int i = aiteUsers.size() - 1; i >= 0; i--) {
				if (!contentBuilder.toString().contains("@" + aiteUsers.get(i).nickname + " ")) {
					aiteUsers.remove(i);
				}
			}
		}
		Intent intent = new Intent(this, SelectAiteFriendActivity.class);
		intent.putParcelableArrayListExtra("selected", aiteUsers);
		// Request code 1 ties the result to the branch in onActivityResult.
		startActivityForResult(intent, 1);
	}

	private void showPickMenu(int type, final List items, final String[] menuItems) {

		// Same slot already has an image: replace/delete menu. Other slot has one: confirm through
		// DialogChoiceListener before picking. Neither: pick at once. For example, with an album
		// image present, tapping camera (type 1) finds slot 0 filled and shows the dialog.
		int otherType = type == 0 ? 1 : 0;
		if (items != null) {
			if (((ToolItem) items.get(type)).thumbnail != null) {
				showReplaceMenu(type);
			} else if (((ToolItem) items.get(otherType)).thumbnail != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(menuItems, new DialogChoiceListener(this, type));
				builder.create().show();
			} else {
				pickImage(type);
			}
		}
	}

	final void pickImage(final int type) {

		// Set before the picker starts so onImagePicked fills the right slot.
		pickIndex = type;
		if (type == 0) {
			PickImageManager.getInstance().pickFromAlbum(this, null);
		} else if (type == 1) {
			// 拍照
			imagePath = PickImageManager.getInstance().takePhoto(this, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/************************************* 夜间模式处理 ***********************************************/

	private void setupThemeAttrs() {
		// Binds theme attributes for views inside the tool grid, title and emotion panel, and
		// joins them into themeApplier, which setNightMode uses.
		ThemeAttrBinder tb2 = new ThemeAttrBinder(toolGrid);
		tb2.textColor(R.id.tv_post_add_name, R.attr.item_home_menu_text_color);
		tb2.drawable(R.id.ci_post_add_bg, R.attr.tools_view_image);
		ThemeAttrBinder title = new ThemeAttrBinder(titleView);
		title.background(R.id.title, R.attr.title_background_color);
		ThemeAttrBinder vipEmotion = new ThemeAttrBinder(emotionView);
		vipEmotion.textColor(R.id.tv_vipemotion_name, R.attr.item_text_color);
		vipEmotion.background(R.id.tv_divide_top, R.attr.dividing_line_color);
		vipEmotion.background(R.id.vip_view, R.attr.item_background_drawable);
		vipEmotion.background(R.id.classic_view, R.attr.item_background_drawable);
		vipEmotion.drawable(R.id.emotion_view_recyclerview, R.attr.emotion_menu_bg);
		vipEmotion.drawable(R.id.item_emotion_menu_bg, R.attr.emotion_menu_selected);
		vipEmotion.drawable(R.id.emotion_view_buy, R.attr.emotion_menu_buy);
		vipEmotion.background(R.id.ll_emotion_root, R.attr.item_background_drawable);
		themeApplier = new ThemeBuilder(CommentListActivity.this).background(
				R.id.comment_title,
				R.attr.title_background_color).background(R.id.widget_emotion, R.attr.item_background_drawable)
				.background(R.id.rl_post_add_tools_view, R.attr.item_background_drawable).drawable(R.id.item_comment_reply, R.attr.tools_view_bg_drawable)
				.drawable(R.id.item_comment_reply_content, R.attr.item_comment_reply_input).drawable(R.id.item_comment_reply_send,
						R.attr.item_comment_reply_send).textColor(R.id.item_comment_reply_send, R.attr.item_text_color).textColor(R.id.item_comment_reply_content,
						R.attr.item_text_color).drawable(R.id.item_comment_reply_emotion, R.attr.input_tools_emotion).drawable(
						R.id.item_comment_reply_image, R.attr.input_tools_more).background(R.id.root, R.attr.page_background_color)
				.add(tb2)
				.add(title)
				.add(vipEmotion)
				.build();
	}

	@Override
	public void setNightMode(boolean isNightMode) {
		// Applies the night or day style to every bound view, then resets the emotion panel's
		// layout in both cases.
		if (isNightMode) {
			themeApplier.applyTheme(R.style.NightTheme);
			emotionView.resetLayout();
		} else {
			themeApplier.applyTheme(R.style.DayTheme);
			emotionView.resetLayout();
		}
	}
	/************************************* 夜间模式处理 ***********************************************/
}
