/*
 * Binds a two-column photo feed. Each row shows the image sized to its aspect ratio, the poster's
 * avatar, name, VIP mark and follow button, the caption and a like control. Each row view carries
 * its data in tags: the image holds its position, the avatar, name and follow button hold the
 * User, and the like button holds the FeedPhoto. The single onClick reads those tags to decide
 * what to do. Likes change the model at once and LikeCallback reverts them on failure, while
 * follows change it only after FollowCallback sees success.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.task.QuestionLoadTask;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.ui.photo.PhotoDetailActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PhotoFeedAdapter extends BaseListAdapter implements View.OnClickListener {

	private int imageWidth;
	private int minImageHeight;
	private int maxImageHeight;
	private FadeInImageListener imageListener;

	public PhotoFeedAdapter(Context context) {
		super(context, new ArrayList<FeedPhoto>());
		// two columns with 40dp of total horizontal spacing
		imageWidth = (ToastHelper.getScreenWidth(context) - ToastHelper.dpToPx(context, 40.0F)) / 2;
		// For example, a 1080 px screen where 40 dp is 120 px gives (1080 - 120) / 2 = 480, so
		// heights are clamped to between 160 and 960.
		minImageHeight = imageWidth / 3;
		maxImageHeight = imageWidth * 2;

		// One listener shared by all rows, so its record of faded-in URLs covers the whole feed.
		imageListener = new FadeInImageListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoFeedViewHolder viewHolder;
		// Views and click listeners are set up only when a row is inflated. The adapter itself is
		// the listener and tells clicks apart by view id and tag.
		if (convertView == null) {
			viewHolder = new PhotoFeedViewHolder();
			convertView = inflater.inflate(R.layout.item_photo_feed, parent, false);
			viewHolder.photoImage = (ImageView) convertView.findViewById(R.id.item_photo_image);
			viewHolder.userIcon = (CircleImageView) convertView.findViewById(R.id.item_comment_user_icon);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.item_comment_user_name);
			viewHolder.content = (TextView) convertView.findViewById(R.id.item_comment_content);
			viewHolder.likeButton = convertView.findViewById(R.id.item_photo_like);
			viewHolder.likeIcon = (ImageView) convertView.findViewById(R.id.item_photo_like_image);
			viewHolder.likeCount = (TextView) convertView.findViewById(R.id.item_photo_like_txt);
			viewHolder.followButton = (ImageView) convertView.findViewById(R.id.item_photo_follow);
            viewHolder.vipIcon = (ImageView) convertView.findViewById(R.id.photo_feed_imageview);

			viewHolder.userIcon.setOnClickListener(this);
			viewHolder.userName.setOnClickListener(this);
			viewHolder.photoImage.setOnClickListener(this);
			viewHolder.likeButton.setOnClickListener(this);
			viewHolder.followButton.setOnClickListener(this);

			// LinkMovementMethod lets clickable spans in the caption text receive touches.
			viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PhotoFeedViewHolder) convertView.getTag();
		}
		FeedPhoto photo = (FeedPhoto) getItem(position);
		if (photo.image != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.photoImage.getLayoutParams();
			int height;
			// keep the aspect ratio, clamped between a third and twice the column width
			if (photo.image.width > 0 && photo.image.height > 0) {
				// For example, a 1000 x 3000 image in a 480 px column gives 1440, which is clamped
				// to 960. A missing width or height falls back to a square.
				height = photo.image.height * imageWidth / photo.image.width;
				if (height < minImageHeight)
					height = minImageHeight;
				else if (height > maxImageHeight)
					height = maxImageHeight;
			} else {
				height = imageWidth;
			}
			layoutParams.height = height;
			// The params object is changed in place, and a recycled row may have had another
			// height, so a layout pass is requested.
			viewHolder.photoImage.requestLayout();

			// onClick reads this position tag to open the detail screen at this index.
			viewHolder.photoImage.setTag(position);
			// A second tag, keyed by image_url_tag, remembers the URL the row last showed. The
			// view is blanked to white only when the row switches to a different photo, not on
			// every rebind of the same one.
			String url = (String) viewHolder.photoImage.getTag(R.id.image_url_tag);
			if (!photo.image.url.equals(url)) {
				viewHolder.photoImage.setImageResource(R.color.white);
				viewHolder.photoImage.setTag(R.id.image_url_tag, photo.image.url);
			}

			ImageLoaderUtil.displayImage(photo.image.thumbUrl, viewHolder.photoImage, imageListener);

		}

		if (photo.user != null) {
            // Both branches set the name color because a recycled row may still carry the other
            // style. A non-VIP name takes its color from the theme's item_text_color attribute.
            if(photo.user.vip !=null){
                viewHolder.vipIcon.setVisibility(View.VISIBLE);
                viewHolder.userName.setTextColor(context.getResources()
                        .getColorStateList(R.color.item_circle_vip_name));
            }else {
                viewHolder.vipIcon.setVisibility(View.GONE);
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.item_text_color, typedValue, true);
                viewHolder.userName.setTextColor(typedValue.data);
            }

			ImageLoaderUtil.displayImage(photo.user.avatar, viewHolder.userIcon);
			viewHolder.userName.setText(photo.user.nickname);
			viewHolder.userIcon.setTag(photo.user);
			viewHolder.userName.setTag(photo.user);

			if (photo.user.following) {
				viewHolder.followButton.setImageResource(R.drawable.ic_relation_follow_2);
			} else {
				viewHolder.followButton.setImageResource(R.drawable.ic_photo_follow);
			}
			viewHolder.followButton.setTag(photo.user);

			viewHolder.likeButton.setTag(photo);
		} else {
			// Clearing the tags makes onClick return early for a row without a user, instead of
			// acting on the user of an earlier row.
			viewHolder.userIcon.setTag(null);
			viewHolder.userName.setTag(null);
			viewHolder.followButton.setTag(null);
		}

        CharSequence spannable = photo.buildDisplayText(context);
		if (!TextUtils.isEmpty(spannable)) {
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.content.setText(spannable);
		} else {
			viewHolder.content.setVisibility(View.GONE);
		}
		
		updateLikeView(viewHolder.likeIcon, viewHolder.likeCount, photo);
		viewHolder.likeButton.setTag(photo);

		return convertView;
	}

	/**
	 * Called while binding and also by toggleLike and LikeCallback, so the count and icon always
	 * follow the model. The count is hidden when it is zero or less.
	 */
	final void updateLikeView(ImageView likeIcon, TextView likeCount, FeedPhoto photo) {
		if (photo.likeNum > 0) {
			likeCount.setVisibility(View.VISIBLE);
			likeCount.setText(String.valueOf(photo.likeNum));
		} else {
			likeCount.setVisibility(View.GONE);
		}
		if (photo.isLike) {
			likeIcon.setImageResource(R.drawable.ic_photo_liked);
		} else {
			likeIcon.setImageResource(R.drawable.ic_photo_like);
		}
	}

	@Override
	public void onClick(View v) {
		// Each clickable view stores its data as a tag, and a null tag means there is nothing to
		// act on.
		Object obj = v.getTag();
		if (obj == null)
			return;

		switch (v.getId()) {
		case R.id.item_photo_like:
			// Liking and following need a valid session. Without one, a login hint is shown and no
			// request is sent.
			if (!AccountManager.getInstance(context).isSessionValid()) {
				DialogUtils.showLoginHint(context);
				return;
			}
			if (obj instanceof FeedPhoto) {
				toggleLike(v, (FeedPhoto) obj);
			}
			break;
		case R.id.item_comment_user_icon:
		case R.id.item_comment_user_name:
			if (obj instanceof User) {
				UserDetailActivity.start(context, null, (User) obj);
			}
			break;
		case R.id.item_photo_follow:
			if (!AccountManager.getInstance(context).isSessionValid()) {
				DialogUtils.showLoginHint(context);
				return;
			}
			if (obj instanceof User) {
				User user = (User) obj;
				// Only a user who is not yet followed can be followed from here. Tapping a user
				// who is already followed does nothing.
				if (!user.following) {
					Analytics.onEvent(context, "click_photo_follow");
					requestFollow(1, user);
				}
			}
			break;
		case R.id.item_photo_image:
			if (obj instanceof Integer) {
				int photoIndex = (Integer) obj;
				Intent intent = new Intent(context, PhotoDetailActivity.class);
				// The cast holds because the constructor supplies an ArrayList and the base
				// adapter changes only that list in place. The detail screen receives the whole
				// feed plus the tapped index.
				intent.putParcelableArrayListExtra("extra_feed_photos", (ArrayList<FeedPhoto>) items);
				intent.putExtra("extra_photo_index", photoIndex);
				context.startActivity(intent);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The user and the follow icon stay unchanged until FollowCallback reports success.
	 */
	public void requestFollow(int type, User data) {
		FollowUserTask task = new FollowUserTask(context, type, data.uid);
		task.setCallback(new FollowCallback(this, data));
		task.startTask(new Void[0]);
	}

	// updates the like state at once; the callback reverts it if the request fails
	private void toggleLike(View like, FeedPhoto photo) {
		// Type 2 is sent when the photo is currently liked, and type 1 otherwise.
		int type;
		HashMap<String, String> map = new HashMap<String, String>(2);
		if (photo.isLike) {
			type = 2;
			photo.likeNum--;
			map.put("action", "取消");
		} else {
			type = 1;
			photo.likeNum++;
			map.put("action", "点赞");
		}
		map.put("view", "列表");
		Analytics.onEvent(context, "click_photo_like", map);
		photo.isLike = !photo.isLike;
		// The icon and count are looked up inside the tapped like button, so LikeCallback gets
		// these same views for a later revert.
		ImageView likeIcon = (ImageView) like.findViewById(R.id.item_photo_like_image);
		TextView likeCount = (TextView) like.findViewById(R.id.item_photo_like_txt);
		this.updateLikeView(likeIcon, likeCount, photo);
		UiUtil.playLikeAnimation(likeIcon);
		QuestionLoadTask task = new QuestionLoadTask(context, photo.id, type);
		task.setCallback(new LikeCallback(this, photo, likeIcon, likeCount));
		task.startTask(new Void[0]);
	}

	// fades an image in only the first time its url is shown
	private class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
		/**
		 * Entries are never removed here, so a URL that has already faded in is not faded again
		 * while this listener lives.
		 */
		public List displayedUrls = Collections.synchronizedList(new LinkedList());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 400);
					displayedUrls.add(imageUri);
				}
			}
		}
	}

	/**
	 * Holds a row's child views and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	static class PhotoFeedViewHolder {
		ImageView photoImage;
		CircleImageView userIcon;
		TextView userName;
		ImageView followButton;
		TextView content;
		View likeButton;
		ImageView likeIcon;
		TextView likeCount;
        ImageView vipIcon;
	}

}
