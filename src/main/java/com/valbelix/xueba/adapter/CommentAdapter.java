/*
 * Binds a post's comments into a list, splicing in up to two ad rows. refresh() stores the
 * comments, the post and the ads, and picks the ad positions. getCount, getCommentAt and
 * getItemViewType then map each list position either to a comment index or to an ad slot, and
 * getView builds a comment row (type 0) or an AdAbstractView (type 1). Position 0 is shown as the
 * original post, with like, share and follow controls. Taps reach onClick through the tag each
 * child view carries; two flags, reset by a Handler message and by ClickFlagResetTask, drop taps
 * that follow a span or link press.
 */
package com.valbelix.xueba.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.entity.AppEntry;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.request.loader.ApiTask;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.circle.SubCommentListActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.NinePatchLoader;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.ViewGifDrawable;
import com.valbelix.xueba.view.AdAbstractView;
import com.valbelix.xueba.view.PatchedTextView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

@SuppressWarnings("deprecation")
public class CommentAdapter extends BaseListAdapter implements Drawable.Callback, Handler.Callback, View.OnClickListener, EmoticonManager.ImageLoadCallback, TextClickSpan.SpanClickListener {
	
	/**
	 * Receives like, delete and reply events; while it is null, those taps do nothing.
	 */
	private CommentActionListener actionListener; 
	
	/**
	 * Set by ReplyClickGuard, the listener passed to sub-comment buildText, and cleared by
	 * handleMessage 100 ms later; while it is set, onClick ignores taps on the two sub-comment
	 * rows.
	 */
	boolean clickLocked = false;
	private View.OnClickListener clickListener = new ReplyClickGuard(this);
	
	/**
	 * Set by suppressNextClick and consumed by the next onSpanClick; ClickFlagResetTask clears it
	 * after 500 ms if no span click arrives first.
	 */
	boolean clickSuppressed = false;
	
	/**
	 * Uses the constructing thread's looper, with this adapter as callback; its only message is
	 * the delayed reset posted by ReplyClickGuard.
	 */
	Handler handler = new Handler(this);
	
	/**
	 * Both positions count rows in the combined list, not comment indexes; they are read only
	 * while the matching ad field is non-null.
	 */
	private int topAdPosition;
	private int bottomAdPosition;
	private AppEntry topAd = null;
	private AppEntry bottomAd = null;
	
	/**
	 * One fade-in listener shared by every comment image load.
	 */
	private ImageLoaderUtil.FadeInImageListener imageOptions = new ImageLoaderUtil.FadeInImageListener();
	
	public CommentAdapter(Context context) {
		super(context,new ArrayList<>());
	}
	
	/**
	 * Clears clickLocked; returning false lets Handler run its own handleMessage afterwards.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		clickLocked = false;
		return false;
	}
	
	/**
	 * The top ad goes after the first three comments, or after all of them if there are fewer; for
	 * example, 2 comments put it at position 2. The bottom ad needs at least two ad entries and at
	 * least 7 comments, and sits at position 7. No ads are placed when aboList is null or empty.
	 */
	public void refresh(List list,Post post,List<AppEntry> aboList) {
		topAd = null;
		bottomAd = null;
		if(null != aboList && aboList.size() > 0) {
			topAd = aboList.get(0);
			if(list.size() < 3) {
				topAdPosition = list.size();
			} else {
				topAdPosition = 3;
			}
			
			if(aboList.size() > 1 && list.size() >= 7) {
				bottomAd = aboList.get(1);
				bottomAdPosition = 7;
			}
		}
		// The post is stored before the items are replaced, so the next bind of row 0 reads the
		// new post.
		this.post = post;
		items.clear();
		addItems(list);
	}
	
	@Override
	public int getCount() {
		// Adds one row for each placed ad; bottomAd is only ever set together with topAd. For
		// example, 10 comments and two ads give 12.
		int count = super.getCount();
		if(null != topAd) {
			count += 1;
			if(null != bottomAd) {
				count += 1;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for ad rows.
		return getCommentAt(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Ad rows are exactly the positions where getCommentAt yields null.
		if(null == getCommentAt(position)) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Bounds-checked: any index outside items gives null instead of throwing.
	 */
	private Comment getRawComment(int position) {
		if(position >= 0 && position < items.size()) {
			return (Comment) items.get(position);
		}
		return null;
	}
	
	/**
	 * Shifts past the ad rows. With ads at 3 and 7: positions 0–2 map to comments 0–2, 3 is null,
	 * 4–6 map to comments 3–5, 7 is null, and 8 onward subtract 2 (8 maps to comment 6).
	 */
	public Comment getCommentAt(int position) {
		Comment comment = null;
		if(null == topAd) {
			comment = getRawComment(position);
		} else if(null == bottomAd) {
			if(position < topAdPosition) {
				comment = getRawComment(position);
			} else if(position == topAdPosition) {
				
			} else {
				comment = getRawComment(position-1);
			}
		} else {
			if(position < topAdPosition) {
				comment = getRawComment(position);
			} else if(position == topAdPosition) {
				
			} else if(position < bottomAdPosition){
				comment = getRawComment(position-1);
			} else if(position == bottomAdPosition) {
				
			} else {
				comment = getRawComment(position-2);
			}
		}
		return comment;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values from getItemViewType, so that recycling only hands back a view of
		// the same kind.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view = convertView;
		// Views and listeners are set up only at inflation; every listener reads the tags that
		// each bind refreshes.
		if(view == null){
			switch(type) {
			case 0:
				view = inflater.inflate(R.layout.item_comment, parent,false);
				CommentViewHolder holder = new CommentViewHolder();
				holder.avatar = (CircleImageView) view.findViewById(R.id.item_comment_user_icon);
				holder.userName = (TextView) view.findViewById(R.id.item_comment_user_name);
				holder.floor = (TextView) view.findViewById(R.id.item_comment_floor);
				holder.content = (PatchedTextView) view.findViewById(R.id.item_comment_content);
				holder.contentSpan = (PatchedTextView) view.findViewById(R.id.item_comment_content_span);
				holder.contentVip = (PatchedTextView) view.findViewById(R.id.item_comment_content_vip);
				holder.contentVipSpan = (PatchedTextView) view.findViewById(R.id.item_comment_content_vip_span);
				holder.deleteButton = (TextView) view.findViewById(R.id.item_comment_delete);
				holder.replyButton = (TextView) view.findViewById(R.id.item_comment_reply);
				holder.addTime = (TextView) view.findViewById(R.id.item_comment_add_time);
				holder.image = (ImageView) view.findViewById(R.id.item_comment_image_1);
				holder.subLayout = view.findViewById(R.id.item_comment_sub);
				holder.footMargin = view.findViewById(R.id.item_comment_foot_margin);
				holder.subContent1 = (PatchedTextView) view.findViewById(R.id.item_comment_sub_content_1);
				holder.subContent2 = (PatchedTextView) view.findViewById(R.id.item_comment_sub_content_2);
				holder.subMoreText = (TextView) view.findViewById(R.id.item_comment_sub_more_text);
				holder.hostBottom = (LinearLayout) view.findViewById(R.id.item_comment_host_bottom);
				holder.followLayout = (LinearLayout) view.findViewById(R.id.item_post_menu_follow);
				holder.likeText = (TextView) view.findViewById(R.id.tv_post_menu_like);
				holder.likeLayout = (LinearLayout) view.findViewById(R.id.item_post_menu_like);
				holder.shareLayout = (LinearLayout) view.findViewById(R.id.item_post_menu_share);
				holder.followText = (TextView) view.findViewById(R.id.tv_post_menu_follow);
				holder.followIcon = (ImageView) view.findViewById(R.id.iv_post_menu_follow);
				holder.headwearIcon = (ImageView) view.findViewById(R.id.iv_headwear);
				holder.userName.setOnClickListener(this);
				holder.replyButton.setOnClickListener(this);
				holder.avatar.setOnClickListener(this);
				holder.image.setOnClickListener(this);
				holder.deleteButton.setOnClickListener(this);
				holder.subContent1.setOnClickListener(this);
				holder.subContent2.setOnClickListener(this);
				holder.subMoreText.setOnClickListener(this);
				
				holder.likeLayout.setOnClickListener(this);
				holder.shareLayout.setOnClickListener(this);
				holder.followLayout.setOnClickListener(this);
				
				// LinkMovementMethod lets ClickableSpans inside these texts receive taps.
				holder.content.setMovementMethod(LinkMovementMethod.getInstance());
				holder.contentSpan.setMovementMethod(LinkMovementMethod.getInstance());
				holder.contentVip.setMovementMethod(LinkMovementMethod.getInstance());
				holder.contentVipSpan.setMovementMethod(LinkMovementMethod.getInstance());
				holder.subContent1.setMovementMethod(LinkMovementMethod.getInstance());
				holder.subContent2.setMovementMethod(LinkMovementMethod.getInstance());
				view.setTag(holder);
				break;
			case 1:
				view = new AdAbstractView(context, "评论列表");
				break;
			}
			
		}
		
		Comment comment = getCommentAt(position);
		switch(type) {
		case 0:
			CommentViewHolder holder = (CommentViewHolder) view.getTag();
			// Tags are rewritten on each bind because recycled rows still hold the previous
			// comment's tags.
			holder.replyButton.setTag(comment);
			// Position 0 is always the host row: reply is hidden, the host menu is shown and its
			// buttons are tagged. This holds unless an ad is placed at 0, which happens when there
			// are no comments.
			if(position == 0){
				holder.floor.setText("楼主");
				holder.replyButton.setVisibility(View.GONE);
				holder.hostBottom.setVisibility(View.VISIBLE);
				holder.likeLayout.setTag(comment);
				holder.shareLayout.setTag(comment);
				if(null != post) {
					holder.followLayout.setTag(post.user);
				}
				
				// For example, likeNum 12 shows "12点赞"; zero or no post shows just "点赞".
				if(null != post && post.likeNum > 0) {
					holder.likeText.setText(String.valueOf(post.likeNum)+"点赞");
				} else {
					holder.likeText.setText("点赞");
				}
				
				// Three follow states: mutual when following and followMe, followed when only
				// following, and otherwise the follower count with the plain follow icon.
				if(null != post) {
					if(post.user.following) {
						if(post.user.followMe) {
							holder.followText.setText("互相关注");
							holder.followIcon.setBackgroundResource(R.drawable.ic_post_menu_follow_each);
						} else {
							holder.followText.setText("已关注");
							holder.followIcon.setBackgroundResource(R.drawable.ic_post_menu_followed);
						}
					} else {
						holder.followText.setText(post.user.followerNum+"关注");
						holder.followIcon.setBackgroundResource(R.drawable.ic_post_menu_follow);
					}
				} else {
					holder.followText.setText("关注");
					holder.followIcon.setBackgroundResource(R.drawable.ic_post_menu_follow);
				}
				
			} else {
				holder.hostBottom.setVisibility(View.GONE);
				holder.floor.setText(comment.floor+"楼");
				holder.replyButton.setVisibility(View.VISIBLE);
			}
			// Only the final row, counting ad rows, drops its bottom margin.
			if(position == getCount()-1){
				holder.footMargin.setVisibility(View.GONE);
			} else {
				holder.footMargin.setVisibility(View.VISIBLE);
			}
			// The default avatar is set first, so a recycled row doesn't show the previous user's
			// avatar while the new one loads.
			holder.avatar.setImageDrawable(AppUtils.getDefaultAvatar(context));
			if(comment.user != null){
				holder.userName.setText(comment.getHeaderText(context));
				holder.userName.setTag(comment.user);
				holder.avatar.setTag(comment.user);
				if(!TextUtils.isEmpty(comment.user.avatarTiny)){
					ImageLoaderUtil.displayImage(comment.user.avatarTiny, holder.avatar);
				}
				if(null != comment.user.headwear) {
					ImageLoaderUtil.displayImage(comment.user.headwear.picUrl, holder.headwearIcon);
					holder.headwearIcon.setVisibility(View.VISIBLE);
				} else {
					holder.headwearIcon.setVisibility(View.GONE);
				}
			} else {
				holder.userName.setText("");
				holder.userName.setTag(null);
				holder.avatar.setTag(null);
				holder.headwearIcon.setVisibility(View.GONE);
			}
			
			// Only the first picture is shown, and only if it is non-null.
			if(comment.pics != null && comment.pics.length > 0 && comment.pics[0] != null){
				holder.image.setVisibility(View.VISIBLE);
				
				holder.image.setTag(comment.pics[0]);
				// image_url_tag records which thumbnail the image layout was last sized for;
				// applyImageLayout runs again only when the URL changes.
				String tag = (String) holder.image.getTag(R.id.image_url_tag);
				if(!comment.pics[0].thumbUrl.equals(tag)) {
					CircleIcons.applyImageLayout(context, holder.image, comment.pics[0]);
					holder.image.setTag(R.id.image_url_tag, comment.pics[0].thumbUrl);
				}
				
				ImageLoaderUtil.displayImage(comment.pics[0].thumbUrl, holder.image, imageOptions);
			}else {
				holder.image.setVisibility(View.GONE);
			}

			// The text goes into exactly one of four views, chosen by whether the author has a
			// forum bubble and by isContentAllowed; the other three are hidden. The span variants
			// pass their view to getContentText, and the plain ones pass null.
			if(comment.user == null || null == comment.user.forumBubble) {
				if(!comment.isContentAllowed(context)){
					holder.content.setText(comment.getContentText(context, null,this, this));
					holder.content.setVisibility(View.VISIBLE);
					holder.contentSpan.setVisibility(View.GONE);
					holder.contentVip.setVisibility(View.GONE);
					holder.contentVipSpan.setVisibility(View.GONE);
				}else {
					holder.contentSpan.setText(comment.getContentText(context, holder.contentSpan,this, this));
					holder.content.setVisibility(View.GONE);
					holder.contentSpan.setVisibility(View.VISIBLE);
					holder.contentVip.setVisibility(View.GONE);
					holder.contentVipSpan.setVisibility(View.GONE);
				}
			} else {
				TextView textView;
				if(!comment.isContentAllowed(context)){
					holder.contentVip.setText(comment.getContentText(context, null,this, this));
					holder.content.setVisibility(View.GONE);
					holder.contentSpan.setVisibility(View.GONE);
					holder.contentVip.setVisibility(View.VISIBLE);
					holder.contentVipSpan.setVisibility(View.GONE);
					textView = holder.contentVip;
				}else {
					holder.contentVipSpan.setText(comment.getContentText(context, holder.contentVipSpan,this, this));
					holder.content.setVisibility(View.GONE);
					holder.contentSpan.setVisibility(View.GONE);
					holder.contentVip.setVisibility(View.GONE);
					holder.contentVipSpan.setVisibility(View.VISIBLE);
					textView = holder.contentVipSpan;
				}
				
				// A bubbleColor of 0 leaves the text color as it was.
				if(comment.user.forumBubble.bubbleColor != 0) {
					textView.setTextColor(comment.user.forumBubble.bubbleColor);
				}
				textView.setText(comment.getContentText(context, textView,this,this));
				// An empty cache path means the bubble isn't downloaded yet: it is fetched
				// asynchronously and applied by BackgroundLoadListener. Otherwise the nine-patch
				// is built from the cached file right away.
				if(TextUtils.isEmpty(ImageLoaderUtil.getCachedFilePath(context, comment.user.forumBubble.url))) {
					ImageLoaderUtil.displayImage(context, comment.user.forumBubble.url, 
							new BackgroundLoadListener(this, comment, textView));
				} else {
					textView.setBackgroundDrawable(NinePatchLoader.loadNinePatch(context, ImageLoaderUtil.getCachedFilePath(context, comment.user.forumBubble.url)));
				}
			}
			holder.addTime.setText(TimeUtil.formatRelativeTime(comment.addTime));
			// Delete shows only on rows after position 0, and only when the current user owns the
			// post or this comment; the host row never gets it.
			if(post != null && position > 0 && (AccountManager.getInstance(context).isCurrentUser(post.user.uid) || (comment.user != null && AccountManager.getInstance(context).isCurrentUser(comment.user.uid)))){
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setTag(comment);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			// Up to two sub-comment previews are shown, and "more" appears only when both exist
			// and subCommentNum exceeds 2 (for example, 5 is formatted into the string). The tags
			// hold the parent comment; onClick picks subComments[0] or [1] by view id.
			if(comment.subComments != null && comment.subComments.length > 0 && comment.subComments[0] != null){
				holder.subLayout.setVisibility(View.VISIBLE);
				
				holder.subContent1.setVisibility(View.VISIBLE);
				holder.subContent1.setText(comment.subComments[0].buildText(context,clickListener,null,true));
				holder.subContent1.setTag(comment);
				
				if(comment.subComments.length > 1 && comment.subComments[1] != null){
					holder.subContent2.setVisibility(View.VISIBLE);
					holder.subContent2.setText(comment.subComments[1].buildText(context,clickListener,null,true));
					holder.subContent2.setTag(comment);
					if(comment.subCommentNum > 2){
						holder.subMoreText.setVisibility(View.VISIBLE);
						holder.subMoreText.setText(String.format(context.getString(R.string.item_sub_comment_more),comment.subCommentNum));
						holder.subMoreText.setTag(comment);
					} else {
						holder.subMoreText.setVisibility(View.GONE);
					}
				} else {
					holder.subContent2.setVisibility(View.GONE);
					holder.subMoreText.setVisibility(View.GONE);
				}
			} else {
				holder.subLayout.setVisibility(View.GONE);
			}
			break;
		case 1:
			AdAbstractView adView = (AdAbstractView) view;
			// Any ad row that isn't the top position must be the bottom ad.
			if(position == topAdPosition) {
				adView.setAd(topAd);
			} else {
				adView.setAd(bottomAd);
			}
			
			break;
		}
		
		
		return view;
	}

	/**
	 * A pending suppression swallows exactly one span click and clears itself; otherwise the span
	 * content is opened as a URL in WebViewActivity.
	 */
	@Override
	public void onSpanClick(int type, String content, View view) {
		if(clickSuppressed) {
			clickSuppressed = false;
			return;
		}
		WebViewActivity.startUrl(context, content);
	}
	
	/**
	 * The reset is posted on the given view, so it runs on that view's UI thread 500 ms later.
	 */
	public void suppressNextClick(View view) {
		clickSuppressed = true;
		view.postDelayed(new ClickFlagResetTask(this), 500);
	}

	@Override
	public void onGifLoaded(GifDrawable gifDrawable) {
		// Making the adapter the GIF's callback routes its redraws and frame scheduling through
		// the three methods below.
		gifDrawable.setCallback(this);
	}

	/**
	 * Only ViewGifDrawable instances are forwarded to their host view; all other drawables are
	 * ignored.
	 */
	@Override
	public void invalidateDrawable(Drawable who) {
		if(who instanceof ViewGifDrawable){
			ViewGifDrawable vgd = (ViewGifDrawable) who;
			vgd.invalidateView();
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if(who instanceof ViewGifDrawable){
			ViewGifDrawable vgd = (ViewGifDrawable) who;
			vgd.postViewDelayed(what, when);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		if(who instanceof ViewGifDrawable){
			ViewGifDrawable vgd = (ViewGifDrawable) who;
			vgd.removeViewCallbacks(what);
		}
	}
	
	/**
	 * Package-visible so FollowResultCallback can flip post.user.following; it is null until
	 * refresh supplies a post.
	 */
	Post post;

	@Override
	public void onClick(View v) {
		Logger.d("CommentAdapter","onClick");
		Object object = v.getTag();
		// Views with no tag, such as a delete button on a row where it was never tagged, do
		// nothing.
		if(object == null){
			return;
		}
		switch (v.getId()) {
		case R.id.item_comment_user_name:
		case R.id.item_comment_user_icon:
			if(object instanceof User){
				UserDetailActivity.start(context,null,(User)object);
			}
			break;
		case R.id.item_comment_bottom_reply_layout:
			if(actionListener != null && object instanceof Comment){
				actionListener.onReplyComment((Comment) object);
			}
			break;
		case R.id.item_comment_reply:
			if(object instanceof Comment){
				Comment comment = (Comment) object;
				Intent intent = new Intent(context,SubCommentListActivity.class);
				intent.putExtra("extra_comment", comment);
				context.startActivity(intent);
			}
			break;
		case R.id.item_comment_delete:
			if(actionListener != null && object instanceof Comment){
				actionListener.onDeleteComment((Comment) object);
			}
			break;
		case R.id.item_comment_image_1:
			if(object instanceof Image){
				ImagePagerActivity.start((Activity)context, (Image) object);
			}
			break;
		case R.id.item_comment_sub_content_1:
			// clickLocked drops the row tap that follows a tap handled by ReplyClickGuard within
			// 100 ms.
			if(object instanceof Comment && !clickLocked){
				Comment comment = (Comment) object;
				Intent intent = new Intent(context,SubCommentListActivity.class);
				intent.putExtra("extra_comment", comment);
				intent.putExtra("extra_sub_comment", comment.subComments[0]);
				context.startActivity(intent);
			}
			break;
		case R.id.item_comment_sub_content_2:
			if(object instanceof Comment && !clickLocked){
				Comment comment = (Comment) object;
				Intent intent = new Intent(context,SubCommentListActivity.class);
				intent.putExtra("extra_comment", comment);
				intent.putExtra("extra_sub_comment", comment.subComments[1]);
				context.startActivity(intent);
			}
			break;
		case R.id.item_comment_sub_more_text:
			if(object instanceof Comment){
				Comment comment = (Comment) object;
				Intent intent = new Intent(context,SubCommentListActivity.class);
				intent.putExtra("extra_comment", comment);
				// The "more" link opens the sub-comment list with extra_reply set to false; the
				// reply button leaves it unset.
				intent.putExtra("extra_reply", false);
				context.startActivity(intent);
			}
			break;
		case R.id.item_post_menu_follow:
			// Follow needs a valid session. Unfollowing asks for confirmation first, via
			// FollowDialogCallback, which calls requestAction(2); following calls requestAction(1)
			// at once.
			if(!AccountManager.getInstance(context).isSessionValid()) {
				DialogUtils.showLoginHint(context);
				break;
			}
			
			if(object instanceof User) {
				final User user = (User) object;
				if(user.following) {
					DialogUtils.showTwoButtonHint(context, "确定", "取消", user.nickname, "确定不再关注此人？", new FollowDialogCallback(this)); 
				} else {
					requestAction(1);
				}
				
			}
			
			break;
		case R.id.item_post_menu_like:
			if(!AccountManager.getInstance(context).isSessionValid()) {
				DialogUtils.showLoginHint(context);
				break;
			}
			
			if(null != actionListener && object instanceof Comment) {
				actionListener.onLikeClick(v);
			}
			break;
		// Requires the adapter's context to be a CommentListActivity; with any other context this
		// cast throws ClassCastException.
		case R.id.item_post_menu_share:
			((CommentListActivity)context).titleView.toggleMenu();
			break;
		}
	}
	
	/**
	 * Holds at most one follow request: requestAction refuses to start another while this one is
	 * running.
	 */
	private ApiTask loadTask;
	/**
	 * Silently ignored while a request is running or before refresh has set a post; the result
	 * arrives in FollowResultCallback.
	 */
	public void requestAction(int action) {
		if(loadTask != null && loadTask.isRunning()) {
			return;
		}
		
		if(null == post) {
			return;
		}
		
		loadTask = new FollowUserTask(context, action, post.user.uid);
		loadTask.setCallback(new FollowResultCallback(this));
		loadTask.executeTask(new Void[0]);
	}
	
	public void setActionListener(CommentActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
	/**
	 * Caches the row's child views in the row tag, so findViewById runs only when a row is
	 * inflated.
	 */
	static class CommentViewHolder{
		CircleImageView avatar;
		
		TextView userName;
		TextView floor;
		PatchedTextView content;
		PatchedTextView contentVip;
		PatchedTextView contentSpan;
		PatchedTextView contentVipSpan;
		TextView deleteButton;
		TextView replyButton;
		ImageView image;
		
		TextView addTime;
		
		View subLayout;
		View footMargin;
		PatchedTextView subContent1;
		PatchedTextView subContent2;
		TextView subMoreText;
		
		LinearLayout hostBottom;
		LinearLayout followLayout;
		
		LinearLayout likeLayout;
		LinearLayout shareLayout;
		TextView likeText;
		
		TextView followText;
		ImageView followIcon;
		
		ImageView headwearIcon;
	}
	
	/**
	 * Implemented by the hosting screen; like passes the tapped view, while delete and reply pass
	 * the comment taken from the view tag.
	 */
	public interface CommentActionListener{
		public void onLikeClick(View v);
		public void onDeleteComment(Comment comment);
		public void onReplyComment(Comment comment);
	}
	
}
