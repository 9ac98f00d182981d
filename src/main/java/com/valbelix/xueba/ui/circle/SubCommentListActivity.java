/*
 * Shows one comment floor of a forum post, with its replies in a pull-to-refresh list and an input
 * bar for posting new replies. Either a "valbelix" deep link or intent extras supply the post and
 * comment ids; a local database lookup fills the header first, and the first network page then
 * replaces post and comment and rebinds it. Two SubCommentLoader instances share the activity
 * fields: a first-page load (null cursor) and next-page loads keyed on the last reply's id, and
 * each refuses to start while either is running. The footer label text doubles as paging state:
 * the scroll listener only pages while it reads the pull-up prompt. Replies can target a sub
 * comment (stored as the input's tag) and carry @-mentions picked in SelectAiteFriendActivity.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.loader.CallBack;
import com.valbelix.xueba.request.loader.TextUpload;
import com.valbelix.xueba.request.task.ForumFetchTask;
import com.valbelix.xueba.request.task.ForumPostsTask;
import com.valbelix.xueba.request.task.SubCommentTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.PicUtils;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.util.ViewGifDrawable;
import com.valbelix.xueba.view.EmotionPickerLayout;
import com.valbelix.xueba.view.EmotionView;
import com.valbelix.xueba.view.ListFootView;
import com.valbelix.xueba.view.PatchedTextView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.VerifyCodeDialog;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubCommentListActivity extends BaseBrightnessActivity implements
        Drawable.Callback, TextWatcher, View.OnClickListener, TextClickSpan.SpanClickListener,
        EmotionView.EmotionPanelListener {

    /**
     * Views of the header that shows the floor itself; they are inflated in initHeadView and
     * filled by bindComment.
     */
    protected View postHeadView;
	protected View headView;
	protected Post post = null;
	protected Comment comment = null;
	/**
	 * Both ids start at -1 as the "missing" value; onCreate finishes the activity when either is
	 * still zero or below after parseIntent.
	 */
	protected long commentId = -1;
	protected long postId = -1;
	protected boolean showPost = false; //是否显示帖子内容
	protected boolean suppressClick = false; // 长按出现菜单后取消下次单击事件

	protected SubCommentAdapter adapter;
	protected PullToRefreshListView refreshListView;
    protected ListView listView;
    protected TitleView titleView;
	protected EditText replyEdit;
	protected EmotionPickerLayout emotionPicker;
	protected ImageView emotionButton;
	protected View replyRoot;
	protected TextView sendButton;
	protected ListFootView footView;
	/**
	 * Task and loader references are kept so later calls can check isRunning() and refuse to start
	 * a second request of the same kind.
	 */
	protected SubCommentTask sendTask;
	protected ProgressDialog progressDialog;
	protected SubCommentLoader nextPageLoader;
	protected SubCommentLoader firstPageLoader;
	protected CircleImageView userIcon;
	protected TextView userHost;
	protected TextView userName;
	protected TextView userLevel;
	protected TextView floorText;
	protected TextView addTimeText;
	protected PatchedTextView contentText;
	protected PatchedTextView contentVipText;
	protected ImageView imageView;
	protected ImageView aiteButton;
	protected ImageView headwearView;
	protected TextView deleteButton;
	/**
	 * Users currently mentioned in the reply text; openAiteSelector prunes it against the text and
	 * onActivityResult replaces it with the picker's selection.
	 */
	ArrayList<User> mentionedUsers;
	protected ImageView vipIcon;
	protected TextView replyButton;
	/**
	 * Working copy of the reply text while mentions are added or removed; it is written back to
	 * replyEdit at the end of onActivityResult.
	 */
	private SpannableStringBuilder aiteText;
    protected TextView postContent;
    protected ForumFetchTask banTask;
    /**
     * Kept after sending so showTextDialog can resend the same request with a verification code in
     * its extra field.
     */
    protected TextUpload commentRequest;
    protected ForumPostsTask deleteTask;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseIntent(); // 处理Intent
		// A bad deep link or missing extras leave an id at -1, so the screen closes before any
		// view is built.
		if (commentId <= 0 || postId <= 0) {
			finish();
			return;
		}
		// The theme is set before initViews inflates the layout, so themed attributes resolve
		// against it.
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		Analytics.onEvent(this, "click_comment");
		initViews();
		// showPost must be read before bindComment, which uses it to decide whether the post title
		// strip is shown.
		showPost = getIntent().getBooleanExtra("extra_show_post", false); // 是否显示贴子
		boolean showInput = getIntent()
				.getBooleanExtra("extra_reply", true);
		if(showInput){
			// Posting to the view defers focus and keyboard until the input is attached and laid
			// out.
			replyEdit.post(new Runnable() {
				@Override
				public void run() {
					replyEdit.requestFocus();
					TextInputHelper.showKeyboard(SubCommentListActivity.this,
							replyEdit);
				}
			});
		}
		// A refresh on this list reaches loadFirstPage through RefreshListener.
		UiUtil.refreshDelayed(refreshListView);
		// Binds whatever parseIntent read from the database; if that is null the header and input
		// bar stay invisible until the first page arrives.
		bindComment();
		applyTheme(); // 应用主题
	}

	/** 处理Intent */
	private void parseIntent() {
		Intent intent = getIntent();
		// Deep link form: both post_id and comment_id query parameters are needed; a non-numeric
		// value resets both ids to -1, which makes onCreate finish.
		if ("valbelix".equals(intent.getScheme())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String postId = uri.getQueryParameter("post_id");
				String commentId = uri.getQueryParameter("comment_id");
				if (postId != null && commentId != null) {
					try {
						this.postId = Long.valueOf(postId);
						this.commentId = Long.valueOf(commentId);
					} catch (Exception e) {
						this.postId = -1;
						this.commentId = -1;
					}
				}
			}
		} else {
			// Extras form: a parcelled comment supplies both ids; without it the plain long extras
			// are used, defaulting to -1.
			comment = (Comment) intent.getParcelableExtra("extra_comment");
			post = (Post) getIntent().getParcelableExtra("extra_post");
			if (comment == null) {
				commentId = intent.getLongExtra("extra_comment_id", -1);
				postId = intent.getLongExtra("extra_post_id", -1);
			} else {
				commentId = comment.commentId;
				postId = comment.postId;
			}
		}
		// This lookup runs on every path and replaces the comment field, so a parcelled comment
		// only contributes its ids; the result may be null when nothing is stored.
		comment = DaoProvider.getCircleDao(this).getComment(commentId); // 读取数据库中的评论内容
	}

	/**
	 * Replaces the whole input text with the given label drawn as one bitmap, so the label sits in
	 * the input as a single image span rather than editable characters.
	 */
	final void insertAiteName(String name) {
		Bitmap aiteBitmap = createTextBitmap(name);
		if (aiteBitmap != null) {
			ImageSpan textSpan = new ImageSpan(this, aiteBitmap,
					ImageSpan.ALIGN_BOTTOM);
			SpannableStringBuilder spannable = new SpannableStringBuilder(name);
			spannable.setSpan(textSpan, 0, name.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// If setting the span text throws, the plain string is used instead, so the label
			// still appears, just without the image.
			try{
                replyEdit.setText(spannable);
            }catch(Exception e){
                replyEdit.setText(spannable.toString());
            }
			// The trailing space separates the typed reply from the label, and the cursor is moved
			// to the end so typing continues after it.
			replyEdit.append(" ");
			replyEdit.setSelection(replyEdit.getText().toString().length());
		}
	}

	/** 根据字符串生成图片 */
	public Bitmap createTextBitmap(String str) {
		// Size and colour come from resources so the rendered label matches the list's text style.
		float textSize = getResources().getDimension(
				R.dimen.txt_item);
		int textColor = getResources().getColor(
				R.color.item_right_txt_color);
		return PicUtils.createTextBitmap(this, str,
				textSize, textColor, 0);
	}

	private void initViews() {
		setContentView(R.layout.activity_sub_comment_list);
		titleView = (TitleView) findViewById(R.id.title);
		replyEdit = (EditText) findViewById(R.id.item_comment_reply_content);
		replyEdit.addTextChangedListener(this);
		emotionPicker = (EmotionPickerLayout) findViewById(R.id.widget_emotion);
		emotionButton = (ImageView) findViewById(R.id.item_comment_reply_emotion);
		replyRoot = findViewById(R.id.item_comment_reply_root);
		sendButton = (TextView) findViewById(R.id.item_comment_reply_send);
		aiteButton = (ImageView) findViewById(R.id.item_comment_reply_aite);
		aiteButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		emotionButton.setOnClickListener(this);
		emotionPicker.setOnEmotionClickListener(this);
		// Touching the input closes the emotion panel, letting the keyboard take its place.
		replyEdit.setOnTouchListener(new TouchHideInputListener(this));

		refreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		// Scrolling stays possible during a refresh, and the over-scroll refresh effect is turned
		// off.
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		refreshListView.setPullToRefreshOverScrollEnabled(false);
		refreshListView.setOnRefreshListener(new RefreshListener(this));
		listView = refreshListView.getRefreshableView();
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		initHeadView();
		initFootView();
		// set after the footer exists: the list calls the listener at once, and it reads the footer
		listView.setOnScrollListener(new CommentScrollListener(this));
		adapter = new SubCommentAdapter(this);
		listView.setAdapter(adapter);
	}

	private void initHeadView() {
		headView = LayoutInflater.from(this).inflate(
				R.layout.item_sub_comment_head, listView, false);
		postHeadView = headView.findViewById(R.id.item_post_linear);
		postHeadView.setOnClickListener(this);
		postContent = (TextView)headView.findViewById(R.id.item_post_content);
		userIcon = (CircleImageView) headView
				.findViewById(R.id.item_comment_user_icon);
		userName = (TextView) headView.findViewById(R.id.item_comment_user_name);
		userLevel = (TextView) headView
				.findViewById(R.id.item_comment_user_level);
		userHost = (TextView) headView
				.findViewById(R.id.item_comment_user_host);
		floorText = (TextView) headView.findViewById(R.id.item_comment_floor);
		addTimeText = (TextView) headView
				.findViewById(R.id.item_comment_add_time);
		contentText = (PatchedTextView) headView
				.findViewById(R.id.item_comment_content);
		contentVipText = (PatchedTextView) headView
				.findViewById(R.id.item_comment_content_vip);
		imageView = (ImageView) headView
				.findViewById(R.id.item_comment_image_1);
		vipIcon = (ImageView) headView.findViewById(R.id.item_comment_user_vip);
		deleteButton = (TextView) headView.findViewById(R.id.item_comment_delete);
		replyButton = (TextView) headView.findViewById(R.id.item_comment_reply);
		headwearView = (ImageView) headView.findViewById(R.id.iv_headwear);
		userIcon.setOnClickListener(this);
		userName.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		// The header is added before setAdapter in initViews, so it is in place when the adapter
		// is attached.
		listView.addHeaderView(headView);
	}

	private void initFootView() {
		footView = new ListFootView(this);
		listView.addFooterView(footView);
	}

	/**
	 * Fills the header from the comment field and shows the header and input bar only when a
	 * comment exists; it runs once from onCreate and again after each first-page result, so every
	 * branch sets visibility both ways.
	 */
	public void bindComment() {
		if (comment == null) {
			replyRoot.setVisibility(View.INVISIBLE);
			headView.setVisibility(View.INVISIBLE);
		} else {
			replyRoot.setVisibility(View.VISIBLE);
			headView.setVisibility(View.VISIBLE);
			// The post strip needs both the showPost extra and a post object; it shows the post
			// title after a fixed prefix.
			if(showPost && post!=null){
	            postContent.setText("");
	            postContent.append("话题：");
	            postContent.append(post.getTitleFlags(this,false));
	            postHeadView.setVisibility(View.VISIBLE);
		    }else{
	        	postHeadView.setVisibility(View.GONE);
	        }
			if (comment.isHost) { // 是否楼主
				userHost.setVisibility(View.VISIBLE);
			} else {
				userHost.setVisibility(View.GONE);
			}
			// Link movement lets clickable spans inside the content, handled by onSpanClick,
			// receive taps.
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
			contentVipText.setMovementMethod(LinkMovementMethod.getInstance());
			if(comment.user != null) {
                if(comment.user.vip != null) {
                    vipIcon.setVisibility(View.VISIBLE);
                    userName.setText(StringUtils.ellipsize(comment.user.nickname,8));
                    userName.setTextColor(getApplication().getResources().getColorStateList(R.color.item_circle_vip_name));
                } else {
                    vipIcon.setVisibility(View.GONE);
                    userName.setText(StringUtils.ellipsize(comment.user.nickname,8));
                    userName.setTextColor(getApplication().getResources().getColorStateList(R.color.item_circle_text));
                }
                // Users with a forum bubble get the second content view, optionally recoloured and
                // given the bubble image as background; the other content view is hidden so only
                // one shows.
                if(comment.user.forumBubble != null) {
                    contentVipText.setText(comment.getContentText(this,contentText,this, new GifAttachCallback(this)));
                    contentVipText.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.GONE);
                    // A bubble colour of 0 leaves the text colour unchanged.
                    if(comment.user.forumBubble.bubbleColor != 0)
                        contentVipText.setTextColor(comment.user.forumBubble.bubbleColor);
                    // The bubble image loads asynchronously; BackgroundImageLoadListener applies
                    // it as the background once loaded.
                    ImageLoaderUtil.displayImage(this,comment.user.forumBubble.url, new BackgroundImageLoadListener(this));
                } else {
                    contentVipText.setVisibility(View.GONE);
                    contentText.setVisibility(View.VISIBLE);
                    contentText.setText(comment.getContentText(this,contentText,this,new GifAttachCallbackAlt(this)));
                }
                if(comment.user.headwear != null) {
                    ImageLoaderUtil.displayImage(comment.user
                            .headwear.picUrl,headwearView);
                    headwearView.setVisibility(View.VISIBLE);
                } else {
                    headwearView.setVisibility(View.GONE);
                }
            }
			// The title and floor label both show the floor number followed by the floor suffix.
			titleView.setTitle(comment.floor + "楼");
			userIcon.setImageResource(R.drawable.ic_avatar_default);
			if (comment.user != null) {
				ImageLoaderUtil
						.displayImage(comment.user.avatarTiny, userIcon);
			}
			// Only the first picture is shown, as a thumbnail; tapping it opens the full image
			// through ImageClickListener.
			if (comment.pics != null && comment.pics.length > 0 && comment.pics[0] != null) {
				imageView.setVisibility(View.VISIBLE);
				CircleIcons.applyImageLayout(this, imageView, comment.pics[0]);
				ImageLoaderUtil.displayImage(comment.pics[0].thumbUrl, imageView);
				imageView.setOnClickListener(new ImageClickListener(this));
			} else {
				imageView.setVisibility(View.GONE);
			}
			// Delete is offered when the signed-in account owns either the post or this comment;
			// without a post or either user the button is hidden.
			if (post != null 
					&& comment != null
					&& post.user != null
					&& comment.user != null
					&& (AccountManager.getInstance(this).isCurrentUser(post.user.uid)
						|| AccountManager.getInstance(this).isCurrentUser(comment.user.uid))) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}
			floorText.setText(comment.floor + "楼");
			addTimeText.setText(TimeUtil.formatRelativeTime(comment.addTime));
			// Sex 1 and 2 pick a badge at the name's right; any other value, or no user, clears
			// it, so a recycled header never keeps an old badge.
			if(comment.user != null && comment.user.sex == 1) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_circle_sex_boy);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				userName.setCompoundDrawables(null, null, drawable, null);
			} else if(comment.user != null && comment.user.sex == 2) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_circle_sex_girl);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				userName.setCompoundDrawables(null, null, drawable, null);
			}else{
                userName.setCompoundDrawables(null, null, null, null);
            }
			// The level badge is hidden when the user or the experience data is missing.
			if(comment.user == null || comment.user.exp == null){
                userLevel.setVisibility(View.GONE);
            }else{
                userLevel.setVisibility(View.VISIBLE);
                userLevel.setText(String.valueOf(comment.user.exp.level));
            }
		}
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// Drawable callbacks only reach animated GIF emoticons; they are forwarded to the
		// drawable's own view so frames redraw and schedule there, and other drawables are
		// ignored.
		if (who instanceof ViewGifDrawable) {
			((ViewGifDrawable) who).invalidateView();
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if (who instanceof ViewGifDrawable) {
			((ViewGifDrawable) who).postViewDelayed(what, when);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		if (who instanceof ViewGifDrawable) {
			((ViewGifDrawable) who).removeViewCallbacks(what);
		}
	}

	@Override
	public void onSpanClick(int position, String url, View widget) {
		// After a long press this swallows the one click that follows, so opening the context menu
		// does not also open a link; a later click opens the URL in WebViewActivity.
		if (suppressClick) {
			suppressClick = false;
		} else {
			WebViewActivity.startUrl(this, url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 评论楼层
		case R.id.item_comment_delete:
			// A null argument means the whole floor is deleted rather than one reply.
			confirmDelete(null);
			break;
		case R.id.item_comment_reply:
			replyEdit.requestFocus();
			// Clearing the tag makes the next send a reply to the floor itself, not to a sub
			// comment.
			replyEdit.setTag(null);
			replyEdit.setText("");
			TextInputHelper.showKeyboard(this, replyEdit);
			break;
		// 表情
		case R.id.item_comment_reply_emotion:
			// The emotion button toggles between the emotion panel and the keyboard, keeping focus
			// in the input both ways.
			if (emotionPicker.getVisibility() == View.GONE) {
				replyEdit.requestFocus();
				emotionPicker.show(replyEdit);
				TextInputHelper.hideKeyboard(this, replyEdit);
			} else {
				replyEdit.requestFocus();
				emotionPicker.hide();
				TextInputHelper.showKeyboard(this, replyEdit);
			}
			break;
		// 发送回复
		case R.id.item_comment_reply_send:
			sendReply();
			break;
        case R.id.item_comment_user_icon:
            // Icon and name both open the author's profile.
            UserDetailActivity.start(this,null,comment.user);
            break;
        case R.id.item_comment_user_name:
            UserDetailActivity.start(this,null,comment.user);
            break;
        case R.id.item_post_linear:
            if(post != null) {
                CommentListActivity.launch(this,null, post.postId,null,"楼层头部");
            }
            break;
        case R.id.item_comment_reply_aite:
			openAiteSelector();
			break;
		default:
			break;
		}
	}

	/** 选择回复对象回调 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches openAiteSelector; result code 20 is required before the selection
		// is applied.
		if (requestCode == 1 && resultCode == 20) {
			aiteText = new SpannableStringBuilder(replyEdit.getText());
			// A trailing "@" that triggered the picker is removed before mentions are rewritten.
			if (aiteText.length() > 0
					&& aiteText.toString().substring(aiteText.length() - 1)
							.equals("@")) {
				aiteText.replace(aiteText.length() - 1, aiteText.length(), "");
			}
			ArrayList<User> delete = new ArrayList<User>();
			if (mentionedUsers == null) {
				mentionedUsers = new ArrayList<User>();
			}
			ArrayList<User> selected = (ArrayList<User>) data
					.getSerializableExtra("selected");
			// Users mentioned before but absent from the new selection are collected first, so the
			// list is not changed while it is iterated.
			for (User u : mentionedUsers) {
				if (!selected.contains(u)) {
					delete.add(u);
				}
			}
			// Each dropped user's "@nickname " text is cut out at its first occurrence.
			for (User u : delete) {
				String aName = "@" + u.nickname + " ";
				int start = aiteText.toString().indexOf(aName);
				aiteText.replace(start, start + aName.length(), "");
			}
			// Newly picked users are inserted through TextInputHelper at the current cursor
			// position.
			for (User u : selected) {
				if (!mentionedUsers.contains(u)) {
					TextInputHelper.insertMention(this,
							replyEdit.getSelectionStart(), u.nickname, aiteText);
				}
			}
			// The picker's list becomes the new mention list, so the next comparison runs against
			// it.
			mentionedUsers = selected;
			replyEdit.setText(aiteText);
			replyEdit.setSelection(aiteText.length());
			// The keyboard is shown after a 200 ms delay, giving the returning activity time to
			// settle before input is requested.
			replyEdit.postDelayed(new Runnable() {

				@Override
				public void run() {
					TextInputHelper.showKeyboard(SubCommentListActivity.this,
							replyEdit);
				}
			}, 200);
		}
	}

	private void openAiteSelector() {

		// Mentions whose "@nickname " text is no longer in the input are dropped before the picker
		// opens, so the picker receives only live selections.
		aiteText = new SpannableStringBuilder(replyEdit.getText());

		// 去除已被删掉的艾特
		if (mentionedUsers != null) {
			// Iterating from the end lets remove(i) run without skipping the next element.
			for (int i = mentionedUsers.size() - 1; i >= 0; i--) {
				String aName = "@" + mentionedUsers.get(i).nickname + " ";
				if (!aiteText.toString().contains(aName)) {
					mentionedUsers.remove(i);
				}
			}
		}

		Intent intent = new Intent(this, SelectAiteFriendActivity.class);
		// The current selection is passed in so the picker can show it checked.
		intent.putParcelableArrayListExtra("selected", mentionedUsers);
		startActivityForResult(intent, 1);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Menu positions count the header rows, so they are subtracted: with one header, position
		// 3 maps to adapter item 2.
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position
				- listView.getHeaderViewsCount();
		SubComment sc = (SubComment) adapter.getItem(pos);
		if (sc != null) {
			if (!TextUtils.isEmpty(sc.content)) {
				menu.add(0, 1, 0, "复制");
			}

            if(sc.privileges != null && sc.privileges.canDelete) {
			    menu.add(0, 3, 0, "*删除");
            }

            if(sc.privileges != null && sc.privileges.canBan){
                menu.add(0, 8, 0, "*禁言");
                menu.add(0, 9, 0, "*解禁");
            }
			menu.add(0, 0, 0, "取消");
			// Clicks are suppressed for 500 ms after the menu opens, which keeps onSpanClick from
			// opening a link under the long press.
			suppressClick = true;
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					suppressClick = false;
				}
			}, 500);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Item ids match those added in onCreateContextMenu: 1 copies, 3 deletes, 8 asks for a ban
		// length, 9 asks to lift a ban; 0 (cancel) falls to default.
		int pos = acmi.position - listView.getHeaderViewsCount();
		SubComment sc = (SubComment) adapter.getItem(pos);
		if (sc != null) {
			switch (item.getItemId()) {
			case 1:
				TextInputHelper.copyToClipboard(this, sc.content, true);
				break;
			case 3:
				confirmDelete(sc);
				break;
            case 8:
                // A ban first asks for a duration; showBanDurationDialog handles login and the
                // choice.
                showBanDurationDialog(sc.user.uid);
                break;
            case 9:
                // Lifting a ban goes straight to confirmation with action 2 and no duration.
                confirmBan(2, sc.user.uid,0);
                break;
            default:
                break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes the emotion panel first and only leaves the screen when the panel is hidden.
		if (emotionPicker.isShowing()) {
			emotionPicker.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Emptying the input also drops the sub comment being replied to.
		if (s.toString().equals("")) {
			replyEdit.setTag(null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Opens the mention picker whenever the text after a change ends with "@"; the first test
		// is false for empty text, which keeps substring from running on an empty string.
		if (start <= replyEdit.getText().length() - 1
				&& "@".equals(s.toString().substring(s.length() - 1))) {
			openAiteSelector();
		}
	}

	/**
	 * Adapter for the reply rows; the same instance handles its rows' reply and delete clicks
	 * through the view tags.
	 */
	class SubCommentAdapter extends BaseListAdapter implements
			View.OnClickListener {

		public SubCommentAdapter(Context context) {
			super(context, new ArrayList<SubComment>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubCommentViewHolder holder;
			// Rows are inflated once and reused, with their child views cached in a holder in the
			// row's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_sub_comment, parent, false);
				holder = new SubCommentViewHolder();
				holder.contentText = (PatchedTextView) convertView
						.findViewById(R.id.item_comment_sub_content_1);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.item_comment_sub_time_1);
				holder.divider = convertView
						.findViewById(R.id.item_comment_divide);
				holder.deleteButton = (TextView) convertView
						.findViewById(R.id.item_comment_delete);
				holder.replyButton = (TextView) convertView
						.findViewById(R.id.item_comment_reply);
				holder.contentText.setMovementMethod(LinkMovementMethod
						.getInstance());
				convertView.setTag(holder);
			} else {
				holder = (SubCommentViewHolder) convertView.getTag();
			}
			SubComment item = (SubComment) getItem(position);
			// Tags are reset on every bind because a reused row must point at its current reply.
			holder.replyButton.setTag(item);
			holder.replyButton.setOnClickListener(this);
			holder.contentText.setText(item.buildText(context, null,
					SubCommentListActivity.this,false));
			holder.timeText.setText(TimeUtil
					.formatRelativeTime(item.addTime));

			// A reply can be deleted by the post's owner or by the reply's own author.
			if (post != null 
					&& comment != null
					&& ((post.user != null && AccountManager.getInstance(context).isCurrentUser(post.user.uid)) ||
						(item.user != null && AccountManager.getInstance(context).isCurrentUser(item.user.uid)))) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setTag(item);
				holder.deleteButton.setOnClickListener(this);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			// Divider visibility is set both ways because a reused row may have hidden it.
			if(position == 0) {
				holder.divider.setVisibility(View.GONE);
			}else{
                holder.divider.setVisibility(View.VISIBLE);
            }
			return convertView;
		}

		/**
		 * Clicks are acted on only when the view's tag holds a reply, so a stale or missing tag
		 * does nothing.
		 */
		@Override
		public void onClick(View v) {
			Object o = v.getTag();
			if (o != null && o instanceof SubComment) {
				switch (v.getId()) {
				case R.id.item_comment_delete:
					confirmDelete((SubComment)o);
					break;
				case R.id.item_comment_reply:
					SubComment sc = (SubComment) o;
					replyEdit.requestFocus();
					// The tag marks the reply target read by sendReply; the visible label is
					// rendered by insertAiteName with the name shortened by StringUtils.ellipsize.
					replyEdit.setTag(sc);
					if (sc.user != null) {
						insertAiteName("回复 "
								+ StringUtils.ellipsize(sc.user.nickname,8) + "：");
					}

					TextInputHelper.showKeyboard(SubCommentListActivity.this,
							replyEdit);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Removes by equality from the backing list and refreshes the rows at once.
		 */
		public void removeItem(SubComment item) {
			items.remove(item);
			notifyDataSetChanged();
		}
	}

	// 第一页，下一页加载
	class SubCommentLoader extends BaseApiTask {

		/**
		 * A null cursor requests the first page; otherwise it is the id of the last reply already
		 * shown.
		 */
		private long postId;
		private long commentId;
		private String subCommentCursor;
		private List<SubComment> resultList;

		public List<SubComment> getResultList() {
			return resultList;
		}

		public SubCommentLoader(Context context, long postId, long commentId,
				String subCommentCursor) {
			super(context);
			this.postId = postId;
			this.commentId = commentId;
			this.subCommentCursor = subCommentCursor;
			setShowToast(true);
		}

		@Override
		protected Object doWork() {
			return fetchSubComments();
		}

		protected ApiResult fetchSubComments() {
			ApiResult result;
			// No network gives result code 2; a null response or any exception gives code 1.
			if (!NetworkUtils.isAvailable(context)) {
				result = ApiResult.of(2);
			} else {
				try {
					ForumApi forumApi = new ForumApi(context);
					HttpResponse response = forumApi.getSubComments(
							String.valueOf(postId),
							String.valueOf(commentId), subCommentCursor);
					if (response == null) {
						result = ApiResult.of(1);
					} else {
						JSONObject json = response.getJson();
						result = parseResponse(json);
						// A null result from parseResponse is treated as success; only then is the
						// data object read.
						if (result == null) {
							JSONObject data = json.getJSONObject("data");
							// Only a first-page load writes the activity's post and comment
							// fields, which the first-page callback then binds.
							if (subCommentCursor == null) {
								post = new Post(data.getJSONObject("post"),1,1);
								comment = new Comment(
										data.getJSONObject("comment"));
							}
							JSONArray array = data
									.getJSONArray("sub_comments");
							int count = array.length();
							List<SubComment> list = new ArrayList<SubComment>(
									count);
							for (int i = 0; i < count; i++) {
								// Each reply is built with the floor's id passed along.
								list.add(new SubComment(array.getJSONObject(i),commentId));
							}
							resultList = list;
							result = ApiResult.of(0, null,
									list);
						}
					}
				} catch (Exception e) {
					result = ApiResult.of(1);
				}
			}
			return result;
		}
	}

	/**
	 * Caches row child views so getView skips repeated lookups.
	 */
	static class SubCommentViewHolder {
		PatchedTextView contentText;
		TextView timeText;
		View divider;
		TextView deleteButton;
		TextView replyButton;
	}

	/**
	 * Null deletes the floor, a reply deletes that reply; the title and message follow the choice,
	 * and confirmation passes the same argument on.
	 */
	public void confirmDelete(final SubComment subComment) {
		String title, message;
		if (subComment == null) {
			title = "删除楼层";
			message = "确定删除该楼层？";
		} else {
			title = "删除回复";
			message = "确定删除该回复？";
		}
		DialogUtils.showTwoButtonHint(this, getString(R.string.btn_delete),
				getString(R.string.btn_cancel), title, message, new SubCommentDeleteCallback(this, subComment));
	}

	public void requestDelete(SubComment subComment) {
		// A second delete is not started while one is running.
		if(deleteTask == null || !deleteTask.isRunning()) {
			// The floor is sent with sub id 0 and type 2, a reply with its own id and type 3.
			deleteTask = new ForumPostsTask(
					this,
					postId,
					commentId,
					subComment == null ? 0 : subComment.subCommentId,
					subComment == null ? 2 : 3
			);
			deleteTask.setCallback(new DeleteSubCommentCallback(this, subComment));
			deleteTask.executeTask(new Void[0]);
		}
	}

	public void requestBan(final int action,String uid,int day) {
		// Nothing is sent before the post is loaded or while another ban request runs.
		if(post == null || (banTask != null && banTask.isRunning()))
			return;
		banTask = new ForumFetchTask(this,action,uid,day);
		banTask.setCallback(new CallBack<String>() {
			@Override
			public void onSuccess(String data) {
				if(action == 1) {
					ToastHelper.show(SubCommentListActivity.this, "禁言成功");
				} else {
					ToastHelper.show(SubCommentListActivity.this, "解禁成功");
				}
			}

			@Override
			public void onError(String data) {
			}
		});
		banTask.executeTask(new Void[0]);
	}

	final void loadFirstPage() {
		// Starts only when neither loader is running, so refresh and paging never overlap.
		if((nextPageLoader == null || !nextPageLoader.isRunning())
				&& (firstPageLoader == null || !firstPageLoader.isRunning())) {
			firstPageLoader = new SubCommentLoader(
					this,
					postId,
					commentId,
					null
			);
			firstPageLoader.setCallback(new CallBack<String>() {
				@Override
				@SuppressWarnings("unchecked")
				public void onSuccess(String data) {
					refreshListView.onRefreshComplete();
					// Rebinds the header because doWork replaced post and comment for this first
					// page.
					bindComment();
					ArrayList<SubComment> list = (ArrayList<SubComment>) firstPageLoader
							.getResultList();
					adapter.refresh(list);
					TextView tv = footView.getLabelView();
					// An empty first page ends paging: the footer shows the no-more label and
					// hides its spinner, and the scroll listener then stops asking for pages.
					if (list.size() > 0) {
						tv.setText("上拉加载更多");
					} else {
						tv.setText("没有更多回复");
						footView.getProgressBar().setVisibility(View.GONE);
					}
				}

				@Override
				public void onError(String data) {
					refreshListView.onRefreshComplete();
					TextView tv = footView.getLabelView();
					tv.setText("加载失败，点击重新请求");
					footView.getProgressBar().setVisibility(View.GONE);
					adapter.refresh(new ArrayList<SubComment>());
					bindComment();
				}
			});
			firstPageLoader.executeTask(new Void[0]);
		}
	}

	final void loadNextPage() {
		// Paging waits for a loaded comment and for both loaders to be idle.
		if (comment == null
				|| (nextPageLoader != null && nextPageLoader.isRunning()
				|| (firstPageLoader != null && firstPageLoader.isRunning())))
			return;

		// The cursor is the last row's reply id: three rows with the last id 57 give "57"; an
		// empty list gives null, which makes the loader fetch a first page.
		String cursor = null;
		if(adapter.getCount() > 0) {
			SubComment s = (SubComment) adapter.getItem(adapter.getCount()-1);
			if(s != null) {
				cursor = String.valueOf(s.subCommentId);
			}
		}
		nextPageLoader = new SubCommentLoader(this, postId,
				commentId,cursor);
		nextPageLoader.setCallback(new CallBack<String>() {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(String result) {
				refreshListView.onRefreshComplete();
				ArrayList<SubComment> list = (ArrayList<SubComment>) nextPageLoader
						.getResultList();
				// A toast is shown only when both the list and this page are empty.
				if (adapter.getCount() == 0 && list.size() == 0) {
					ToastHelper.show(SubCommentListActivity.this, "暂时没有回复");
				}
				if (list.size() > 0) {
					adapter.addItems(list);
				}
				// An empty page switches the footer to the no-more label, which stops further
				// paging.
				if (list.size() == 0) {
					TextView tv = footView.getLabelView();
					tv.setText("没有更多回复");
					footView.getProgressBar().setVisibility(View.GONE);
				} else {
					TextView tv = footView.getLabelView();
					tv.setText("上拉加载更多");
				}
			}

			@Override
			public void onError(String error) {
				refreshListView.onRefreshComplete();
				ToastHelper.show(SubCommentListActivity.this, "加载失败");
				TextView tv = footView.getLabelView();
				tv.setText("加载失败，点击重新请求");
				footView.getProgressBar().setVisibility(View.GONE);
			}
		});
		nextPageLoader.executeTask(new Void[0]);
	}

	private void sendReply() {
	    // Sending needs a valid session; otherwise the login hint is shown instead.
	    if(!AccountManager.getInstance(this).isSessionValid())
	        DialogUtils.showLoginHint(this);
	    else {
            String content = replyEdit.getEditableText().toString();
            if (TextUtils.isEmpty(content.trim())) {
                ToastHelper.show(this, R.string.circle_comment_empty);
            } else if (content.length() > 200) {
                ToastHelper.show(this, R.string.circle_sub_comment_content_exceed);
            } else {
                // The input's tag, set by a row's reply button, makes this a reply to that sub
                // comment; null replies to the floor.
                SubComment replyTag = (SubComment) replyEdit.getTag();
                String mentionedUids = "";
                // Without any mentions the mention field is sent as an empty string.
                if(mentionedUsers != null)
                    mentionedUids = StringUtils.joinMentionedNames(mentionedUsers,content);
                commentRequest = new TextUpload(
                        String.valueOf(postId),
                        String.valueOf(commentId),
                        replyTag == null ? null : String
                                .valueOf(replyTag.subCommentId),
                        content,
                        mentionedUids
                );
                sendComment(commentRequest);
            }
        }
	}

	/** 发送评论 */
	void sendComment(TextUpload data) {
		// A new task is built for every send, including resends with a verification code.
		sendTask = new SubCommentTask(this, data);
		// the package's callback, which reads the captcha picture's address from the answer
		sendTask.setCallback(new com.valbelix.xueba.ui.circle.SendSubCommentCallback(this));
        sendTask.executeTask(new Void[0]);
	}

    /**
     * On confirming the verification dialog, the same request is sent again with the code typed.
     */
    public void showTextDialog(String message) {
        // The dialog shows the given message; the entered code is stored on the kept request
        // before resending.
        new VerifyCodeDialog(this,new VerifyCodeDialog.VerifyCodeListener() {
            @Override
            public void onCodeEntered(String code) {
                commentRequest.extra = code;
                sendComment(commentRequest);
            }
        }).showCode(message);
    }

	public void showBanDurationDialog(final String uid) {
        if(!AccountManager.getInstance(this).isSessionValid())
            DialogUtils.showLoginHint(this);
        else {
            // Durations come from a resource array; each becomes an option whose value is the day
            // count.
            int[] durations = getResources().getIntArray(R.array.user_ban_duration);
            List<OptionListAdapter.OptionItem> list = new ArrayList<OptionListAdapter.OptionItem>(durations.length);
            for(int day:durations) {
                OptionListAdapter.OptionItem item = new OptionListAdapter.OptionItem();
                // A duration of 1000 gets the permanent label, any other the number of days.
                if(day == 1000)
                    item.label = "永久禁言";
                else
                    item.label = day+" 天";
                item.value = day;
                list.add(item);
            }
            DialogUtils.showSelectDialog(this, "禁言天数", list, null, new SubCommentClickHandler(this, uid));
        }
	}

    public void confirmBan(final int action , final String uid,final int days) {
        if(!AccountManager.getInstance(this).isSessionValid())
            DialogUtils.showLoginHint(this);
        else {
            int title,message;
            // Action 1 uses the ban texts, any other action the unban texts; the action, uid and
            // days go on to DeferredSubCommentAction.
            if(action == 1) {
                title = R.string.dialog_title_ban_user;
                message = R.string.dialog_content_ban_user;
            } else {
                title = R.string.dialog_title_unban_user;
                message = R.string.dialog_content_unban_user;
            }
            DialogUtils.showTwoButtonHintRes(this, R.string.btn_ok, R.string.btn_cancel, title, message, new DeferredSubCommentAction(this, action, uid, days));
        }
    }

	/**
	 * Static class holding the activity explicitly; it triggers the next page when the list nears
	 * its end.
	 */
	static class CommentScrollListener implements
			AbsListView.OnScrollListener {

        private SubCommentListActivity activity;

        public CommentScrollListener(SubCommentListActivity activity) {
            this.activity = activity;
        }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first visible 5, 4 visible, 10 total gives offset 6 and limit 6; 6 ≥ 6 and
			// 6 ≥ 4, so a page is requested. Counts include header and footer rows.
			int offset = firstVisibleItem + 1;
			int limit = totalItemCount - visibleItemCount;
			ListFootView footView = activity.footView;
			// The offset ≥ visible test blocks loading when everything fits on screen, e.g. first
			// 0, 3 visible, 3 total gives offset 1, below 3; the label check stops paging after an
			// empty page or an error.
			if (offset >= limit && offset >= visibleItemCount
					&& footView.getVisibility() == View.VISIBLE
					&& "上拉加载更多".equals(footView.getLabelView().getText().toString())) {
				activity.loadNextPage();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	@Override
	public void onShow() {
		// While the emotion panel shows, the button shows the keyboard icon from the theme; onHide
		// restores the emotion icon. The TypedArray is recycled after reading.
		TypedArray types = getTheme().obtainStyledAttributes(
				new int[] { R.attr.input_tools_keyboard });
		emotionButton.setBackgroundResource(types.getResourceId(0, 0));
		types.recycle();
	}

	@Override
	public void onHide() {
		TypedArray types = getTheme().obtainStyledAttributes(
				new int[] { R.attr.input_tools_emotion });
		emotionButton.setBackgroundResource(types.getResourceId(0, 0));
		types.recycle();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void applyTheme() {
		// This binder targets views inside the list, covering both the header and reply rows with
		// the themed backgrounds and text colours.
		ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
		listBinder.background(R.id.item_head_root, R.attr.item_background_drawable);
		listBinder.background(R.id.item_head_top_view, R.attr.item_background_drawable);
		listBinder.textColor(R.id.item_comment_content, R.attr.item_text_color);
		listBinder.textColor(R.id.item_comment_content_vip, R.attr.item_text_color);
		listBinder.background(R.id.item_head_bottom, R.attr.dividing_line_color);
		listBinder.background(R.id.item_root_bg, R.attr.item_background_drawable);
		listBinder.background(R.id.item_comment_divide, R.attr.dividing_line_color);
		listBinder.textColor(R.id.item_comment_sub_content_1, R.attr.item_text_color);
		listBinder.background(R.id.item_post_linear, R.attr.item_message_post_background);
		listBinder.textColor(R.id.item_post_content, R.attr.item_home_menu_text_color);
		// A separate binder targets the header directly, using the page colour for the header's
		// bottom.
		ThemeAttrBinder headBinder = new ThemeAttrBinder((ViewGroup) headView);
		headBinder.background(R.id.item_head_root, R.attr.item_background_drawable);
		headBinder.background(R.id.item_post_linear, R.attr.item_message_post_background);
		headBinder.textColor(R.id.item_post_content, R.attr.item_home_menu_text_color);
		headBinder.background(R.id.item_head_top_view, R.attr.item_background_drawable);
		headBinder.textColor(R.id.item_comment_content, R.attr.item_text_color);
		headBinder.textColor(R.id.item_comment_content_vip, R.attr.item_text_color);
		headBinder.background(R.id.item_head_bottom, R.attr.page_background_color);
		// The built applier is stored in themeApplier and combines the activity's own views with
		// both binders.
		themeApplier = new ThemeBuilder(this)
				.background(R.id.root, R.attr.page_background_color)
				.background(R.id.title, R.attr.title_background_color)
				.background(R.id.listview, R.attr.page_background_color)
				.background(R.id.widget_emotion, R.attr.item_background_drawable)
				.backgroundResource(R.id.item_comment_reply_root, R.attr.tools_view_bg_drawable)
				.textColor(R.id.item_comment_reply_send, R.attr.item_text_color)
				.backgroundResource(R.id.item_comment_reply_send, R.attr.item_comment_reply_send)
				.textColor(R.id.item_comment_reply_content, R.attr.item_text_color)
				.backgroundResource(R.id.item_comment_reply_content, R.attr.item_comment_reply_input)
				.backgroundResource(R.id.item_comment_reply_emotion, R.attr.input_tools_emotion)
				.backgroundResource(R.id.item_comment_reply_aite, R.attr.input_tools_aite)
				.addBinder(listBinder).addBinder(headBinder).build();
	}

	/**
	 * Static class holding the activity explicitly; every pull reloads the first page.
	 */
	static class RefreshListener implements
			PullToRefreshBase.OnRefreshListener<ListView> {

		private SubCommentListActivity activity;

		public RefreshListener(SubCommentListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			activity.loadFirstPage();
		}
	}

    static class TouchHideInputListener implements View.OnTouchListener {

        private SubCommentListActivity activity;

        public TouchHideInputListener(SubCommentListActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (activity.emotionPicker.isShowing()) {
                activity.emotionPicker.hide();
            }
            // Returning false lets the input handle the touch normally after the emotion panel is
            // closed.
            return false;
        }
    }

    static class DeleteSubCommentCallback implements CallBack<String> {

        private SubCommentListActivity activity;
        private SubComment item;

        public DeleteSubCommentCallback(SubCommentListActivity activity, SubComment item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onSuccess(String data) {
            if (activity.adapter != null) {
                // Deleting the floor closes the screen; deleting a reply removes it from the list;
                // either way a refresh is then started.
                if(item == null) {
                    activity.finish();
                } else {
                    activity.adapter.removeItem(item);
                }
                activity.refreshListView.setRefreshing(true);
            }
        }

        @Override
        public void onError(String data) {
            // The server's message is shown when present, otherwise a generic failure text.
            String error = "删除失败";
            if(data != null)
                error = data;
            ToastHelper.show(activity, error);
        }
    }

    static class ImageClickListener implements View.OnClickListener {

        private SubCommentListActivity activity;

        public ImageClickListener(SubCommentListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (activity.comment != null && activity.comment.pics != null && activity.comment.pics.length > 0) {
                // The full-size URL of the first picture is opened, while the header shows its
                // thumbnail.
                com.valbelix.xueba.ui.ImagePagerActivity.start(activity, activity.comment.pics[0].url, null);
            }
        }
    }

    static class SendSubCommentCallback implements CallBack<String> {

        private SubCommentListActivity activity;

        public SendSubCommentCallback(SubCommentListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(String str) {
            // On success the input is cleared and a refresh reloads the first page, so the new
            // reply appears.
            ToastHelper.show(activity, "回复成功");
            activity.replyEdit.setText("");
            activity.refreshListView.setRefreshing();
        }

        @Override
        public void onError(String reason) {
            // Any failure opens the verification dialog, showing the reason or a generic
            // send-failed text when it is null or empty.
            String message = null;
            if(reason != null)
                message = reason;
            if(TextUtils.isEmpty(message))
                message = "发送失败";
            activity.showTextDialog(message);
        }
    }

    static class BackgroundImageLoadListener implements ImageLoadingListener {

        private SubCommentListActivity activity;

        public BackgroundImageLoadListener(SubCommentListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLoadingStarted(String uri, View view) {
        }

        @Override
        public void onLoadingFailed(String uri, View view,FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String uri, View view,Bitmap loadedImage) {
            // Only a loaded bitmap is applied, and it becomes the background of the bubble-styled
            // content view; failures and cancellations leave the view unchanged.
            if(loadedImage != null) {
                activity.contentVipText.setBackground(new BitmapDrawable(activity.getResources(), loadedImage));
            }
        }

        @Override
        public void onLoadingCancelled(String uri, View view) {}
    }

}
