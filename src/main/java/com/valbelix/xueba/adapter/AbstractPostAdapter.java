/*
 * Feeds a ListView with circle posts, and splices up to two ad rows in at positions fixed by the
 * three-argument refresh. Adapter positions map to the items list through getPostAt, which returns
 * null at an ad slot, so getCount, getItemViewType and getView all depend on firstAd, secondAd and
 * their indexes agreeing with items. Later pages are appended through addItems, which first trims
 * trailing posts that share the sort time of the new page's first post. getView inflates one of
 * five row kinds and binds post, user and picture data, and the adapter itself handles clicks on
 * names, avatars and pictures by opening user or image screens.
 */
package com.valbelix.xueba.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.AppEntry;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.view.AdAbstractView;
import com.valbelix.xueba.view.AdSimpleView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.List;

public class AbstractPostAdapter extends AbstractBaseListAdapter implements
		View.OnClickListener {
	/**
	 * Also picks the field addItems compares when trimming: lastCommentTime for 1, eliteAddTime
	 * for 2, and nothing is trimmed for any other value.
	 */
	private int listType;		//列表类型(综合1/精品2/单独3)
	/**
	 * For a normal post this value is returned directly as the view type, so getView only binds
	 * such rows when it is 0 or 1; it also chooses the ad view, type 3 when 0 and type 4
	 * otherwise.
	 */
	private int pageType;
	private ImageLoaderUtil.FadeInImageListener imageOptions;
	/**
	 * True only for listType 3; then each abstract-style row shows the post's forum name.
	 */
	private boolean solo = false;

	/**
	 * Ads show only while firstAd is set; secondAd is assigned only alongside firstAd, and
	 * getCount counts it only in that case.
	 */
	private AppEntry firstAd = null;
	private AppEntry secondAd = null;
	/**
	 * Adapter positions, not indexes into items, where each ad row sits; only the three-argument
	 * refresh sets them, and later addItems calls leave them where they are.
	 */
	private int firstAdIndex; 
	private int secondAdIndex;

	/**
	 * @param context
	 * @param type 列表类型，1为综合，2为精品，3为单独列表
	 * @param pageType 页面样式
	 */
	public AbstractPostAdapter(Context context, int type, int pageType) {
		super(context);
		this.listType = type;
		this.pageType = pageType;

		solo = (type == 3);

		imageOptions = new ImageLoaderUtil.FadeInImageListener();
	}

    /**
     * A call with the same style returns without redrawing. Otherwise posts with hasPic set
     * lose their titleText before the list redraws in the new style.
     */
    public void setPageType(int type){
        if(type == this.pageType) return;
        this.pageType = type;
        Post post;
        for(int i = 0, icount = items.size(); i < icount; i++){
            post = (Post)items.get(i);
            if(post != null && post.hasPic){
                post.titleText = null;
            }
        }
        // notifyDataSetChanged makes the list call getItemViewType again, so normal rows switch
        // between layouts 0 and 1.
        notifyDataSetChanged();
    }

	@Override
	public void refresh(List posts){
		// Dropping both ads makes getCount and getPostAt map positions straight onto items.
		firstAd = null;
		secondAd = null;
		super.refresh(posts);
	}

	/**
	 * Replaces all posts and places up to two ads; posts must be non-null whenever ads has
	 * entries, since its size is read.
	 */
	public void refresh(List posts, List ads, int startIndex){
		firstAd = null;
		secondAd = null;
		if(ads != null && ads.size() > 0){
			firstAd = (AppEntry) ads.get(0);
			// The first ad goes three positions after startIndex, or right after the last post if
			// the list is shorter; the second goes four positions later, and only if enough posts
			// exist. Example: startIndex 2 with 10 posts puts ads at 5 and 9 (10 >= 9); with 4
			// posts the first ad lands at 4, after the last post, and there is no second.
			if(posts.size() < startIndex + 3){
				firstAdIndex = posts.size();
			} else {
				firstAdIndex = startIndex + 3; 
			}
			if(ads.size() > 1){
				if(posts.size() >= startIndex + 7){
					secondAd = (AppEntry) ads.get(1);
					secondAdIndex = startIndex + 7;
				}
			}
		}
		
		// items is emptied directly, so addItems finds nothing to trim and just appends the page.
		items.clear();
		addItems(posts);
	}

	/**
	 * 添加列表项
	 * @param posts
	 */
	@Override
	public void addItems(List posts){
		// Even with nothing to add the list redraws, so ad changes made by refresh still show.
		if(posts == null || posts.size() <= 0){
			notifyDataSetChanged();
			return;
		}

		// Walks back from the last loaded post, removing each whose sort time equals the first new
		// post's and stopping at the first that differs, so posts repeated across a page boundary
		// are replaced by the new copies. Example: loaded times 50, 40, 30, 30 and a page starting
		// at 30 leave 50, 40 before the page is appended.
		int pos = items.size() - 1;
		
		Post post = (Post) posts.get(0);
		Post postTmp;
		if(pos >= 0){
			for(; pos >= 0; pos--){
				postTmp = (Post) items.get(pos);
				if(this.listType == 1){
					if(postTmp.lastCommentTime == post.lastCommentTime){
						items.remove(pos);
					} else {
						break;
					}
				} else if(this.listType == 2){
					if(postTmp.eliteAddTime == post.eliteAddTime){
						items.remove(pos);
					} else {
						break;
					}
				}
			}
		}
		items.addAll(posts);
		notifyDataSetChanged();
	}

	@Override
	public int getCount(){
		// One extra row per ad that is set, so the count is items plus 0, 1 or 2.
		int posCount = 0;
		if(firstAd != null){
			posCount += 1;
			if(secondAd != null){
				posCount += 1;
			}
		}
		return super.getCount() + posCount;
	}
	
	@Override
	public Object getItem(int position) {
		// Null at ad positions.
		return getPostAt(position);
	}

	@Override
	public int getItemViewType(int position) {
		// A null post marks an ad slot, and its view type follows pageType; pinned posts take type
		// 2 in either style.
		Post post = getPostAt(position);
		if(post == null) {
			if (pageType == 0) {
				return 3;
			}else{
				return 4;
			}
		}else if(post.isTop){
			return 2;
		} else {
			return pageType;
		}
	}

	/**
	 * Subtracts the ad rows that come before a position to reach its index in items, and returns
	 * null at an ad position or out of range. Example: with ads at 3 and 7, position 5 reads
	 * items[4] and position 9 reads items[7].
	 */
	public Post getPostAt(int position){
		Post post = null;
		if(firstAd == null){
			post = getLoadedPost(position);
		} else {
			if(secondAd == null){
				if(position < firstAdIndex){
					post = getLoadedPost(position);
				} else if(position == firstAdIndex){
					post = null;
				} else {
					post = getLoadedPost(position - 1);
				}
			} else {
				if(position < firstAdIndex){
					post = getLoadedPost(position);
				} else if(position == firstAdIndex){
					post = null;
				} else if(position < secondAdIndex){
					post = getLoadedPost(position - 1);
				} else if(position == secondAdIndex){
					post = null;
				} else {
					post = getLoadedPost(position - 2);
				}
			}
		}
		
		return post;
	}
	
	/**
	 * The bounds check turns out-of-range positions into null instead of an exception.
	 */
	private Post getLoadedPost(int pos){
		return (pos >= 0 && pos < items.size()) ? (Post)items.get(pos) : null;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover types 0 to 4 from getItemViewType; ListView only passes back a convertView of
		// the same type, so each case below can cast the tag or view without checking.
		return 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int type = getItemViewType(position);
		
		// Inflates only for a fresh row; the holder caches the found child views in the row's tag
		// for reuse.
		if (view == null) {
			switch (type) {
			case 0: 
				PostHolder holder = new PostHolder();
				view = inflater.inflate(R.layout.item_post, parent, false);
				holder.contentText = (TextView) view.findViewById(R.id.item_post_content);
				holder.userName = (TextView) view.findViewById(R.id.item_post_user);
				holder.darenIcon = (ImageView) view.findViewById(R.id.item_post_daren);
				holder.timeText = (TextView) view.findViewById(R.id.item_post_time);
				holder.postImage = (ImageView) view.findViewById(R.id.item_post_imageview);
				holder.vipIcon = (ImageView) view.findViewById(R.id.item_post_vip);
				holder.commentCount = (TextView) view.findViewById(R.id.item_post_comment_num);
				holder.likeText = (TextView) view.findViewById(R.id.item_post_like);
				holder.linearLayout = view.findViewById(R.id.rl_item_post_linear);
				holder.footMargin = view.findViewById(R.id.item_post_foot_margin);
				
				view.setTag(holder);
				break;
			case 1:
				AbstractPostHolder absPostHolder = new AbstractPostHolder();
				view = inflater.inflate(R.layout.item_post_abstract, parent, false);
				absPostHolder.userIcon = (CircleImageView) view.findViewById(R.id.item_post_user_icon);
				absPostHolder.userName = (TextView) view.findViewById(R.id.item_post_user);
				absPostHolder.darenIcon = (ImageView) view.findViewById(R.id.item_post_daren);
				absPostHolder.timeText = (TextView) view.findViewById(R.id.item_post_time);
				absPostHolder.contentText = (TextView) view.findViewById(R.id.item_post_content);
				absPostHolder.descText = (TextView) view.findViewById(R.id.item_post_desc);
				absPostHolder.abstractImage = (ImageView) view.findViewById(R.id.item_post_image);
				absPostHolder.commentCount = (TextView) view.findViewById(R.id.item_post_comment_num);
				absPostHolder.linearLayout = view.findViewById(R.id.rl_item_post_linear);
				absPostHolder.footMargin = view.findViewById(R.id.item_post_foot_margin);
				absPostHolder.likeText = (TextView) view.findViewById(R.id.item_post_like);
				absPostHolder.forumText = (TextView) view.findViewById(R.id.item_post_forum);
				absPostHolder.headwearIcon = (ImageView) view.findViewById(R.id.iv_headwear);
				absPostHolder.abstractImageView = (ImageView) view.findViewById(R.id.item_post_abstract_imageview);
				view.setTag(absPostHolder);
				break;
			case 2: 
				BasePostHolder pinnedHolder = new BasePostHolder();
				view = inflater.inflate(R.layout.item_post_top, parent, false);
				pinnedHolder.contentText = (TextView) view.findViewById(R.id.item_post_content);
				pinnedHolder.footMargin = view.findViewById(R.id.item_post_foot_margin);
				pinnedHolder.dividerView = view.findViewById(R.id.list_divide);
				view.setTag(pinnedHolder);
				break;
			case 3:
				view = new AdSimpleView(this.context);
				break;
			case 4:
				view = new AdAbstractView(this.context, "话题列表");
				break;
			}
		}
		
		// Each field is set on every bind, in both branches, because a recycled row still shows
		// whatever the previous post set.
		Post post = getPostAt(position);
		switch (type) {
		case 0:
			PostHolder postHolder = (PostHolder) view.getTag();
			postHolder.contentText.setText(post.getTitle(context, true, false, this.pageType == 0));
	        postHolder.timeText.setText(TimeUtil.formatRelativeTime(post.lastCommentTime));
			if(post.commentNum > 0){
				postHolder.commentCount.setText(String.valueOf(post.commentNum));
			} else {
				postHolder.commentCount.setText("");
			}
			postHolder.likeText.setVisibility(View.GONE);
			// The last row hides its bottom spacer; getCount includes ad rows, so an ad can be
			// last instead.
			if(position == getCount() - 1){
				postHolder.footMargin.setVisibility(View.GONE);
			} else {
				postHolder.footMargin.setVisibility(View.VISIBLE);
			}

			if(post.user != null){
				if(post.user.nickname != null){
					// A VIP user gets a red name and the VIP icon.
					if(post.user.vip != null){
						postHolder.userName.setText(post.user.nickname);
						postHolder.userName.setTextColor(Color.parseColor("#FF0000"));
						postHolder.vipIcon.setVisibility(View.VISIBLE);
					} else {
						postHolder.userName.setText(post.user.nickname);
						postHolder.userName.setTextColor(context.getResources().getColorStateList(R.color.item_right_txt_color));
						postHolder.vipIcon.setVisibility(View.GONE);
					}
					
					// A drawable id of 0 means this level has no badge, so the icon is hidden.
					int drawableId = CircleIcons.getLevelDrawableRes(post.user.expertLevel);
					if(drawableId == 0){
						postHolder.darenIcon.setVisibility(View.GONE);
					} else {
						postHolder.darenIcon.setVisibility(View.VISIBLE);
						postHolder.darenIcon.setImageResource(drawableId);
					}
				} else {
					postHolder.userName.setText("");
					postHolder.userName.setTextColor(context.getResources().getColorStateList(R.color.item_right_txt_color));
					postHolder.vipIcon.setVisibility(View.GONE);
					postHolder.darenIcon.setVisibility(View.GONE);
				}
			} else {
				postHolder.userName.setText("");
				postHolder.userName.setTextColor(context.getResources().getColorStateList(R.color.item_right_txt_color));
				postHolder.vipIcon.setVisibility(View.GONE);
				postHolder.darenIcon.setVisibility(View.GONE);
			}
			break;
		case 1:
			AbstractPostHolder absPostHolder = (AbstractPostHolder) view.getTag();
			absPostHolder.contentText.setText(post.getTitle(context, false, false, this.pageType == 0));
               absPostHolder.timeText.setText(TimeUtil.formatRelativeTime(post.lastCommentTime));
			if(post.commentNum > 0){
				absPostHolder.commentCount.setText(String.valueOf(post.commentNum));
			} else {
				absPostHolder.commentCount.setText("");
			}
			if(post.likeNum > 0){
				absPostHolder.likeText.setText(String.valueOf(post.likeNum));
			} else {
				absPostHolder.likeText.setText("");
			}
			if(position == getCount() - 1){
				absPostHolder.footMargin.setVisibility(View.GONE);
			} else {
				absPostHolder.footMargin.setVisibility(View.VISIBLE);
			}
			
			if(post.user != null){
				if(post.user.nickname != null){
					if(post.user.vip != null){
						absPostHolder.userName.setText(post.user.nickname);
						absPostHolder.userName.setTextColor(Color.parseColor("#FF0000"));
						// In this layout abstractImageView serves as the VIP marker.
						absPostHolder.abstractImageView.setVisibility(View.VISIBLE);
					} else {
						absPostHolder.userName.setText(post.user.nickname);
						absPostHolder.userName.setTextColor(context.getResources().getColorStateList(R.color.item_right_txt_color));
						absPostHolder.abstractImageView.setVisibility(View.GONE);
					}
					int drawableId = CircleIcons.getLevelDrawableRes(post.user.expertLevel);
					if(drawableId == 0){
						absPostHolder.darenIcon.setVisibility(View.GONE);
					} else {
						absPostHolder.darenIcon.setVisibility(View.VISIBLE);
						absPostHolder.darenIcon.setImageResource(drawableId);
					}
				} else {
					absPostHolder.userName.setText("");
					absPostHolder.userName.setTextColor(context.getResources().getColorStateList(R.color.item_right_txt_color));
					absPostHolder.abstractImageView.setVisibility(View.GONE);
					absPostHolder.darenIcon.setVisibility(View.GONE);
				}

				// The avatar loads whenever a user exists, even without a nickname.
				ImageLoaderUtil.displayImage(post.user.avatarTiny, absPostHolder.userIcon);
				if(post.user.headwear != null){
					ImageLoaderUtil.displayImage(post.user.headwear.picUrl, absPostHolder.headwearIcon);
					absPostHolder.headwearIcon.setVisibility(View.VISIBLE);
				} else {
					absPostHolder.headwearIcon.setVisibility(View.GONE);
				}

				// Name and avatar carry the User as their tag for onClick; the else branch clears
				// both tags so a recycled row cannot open the previous user.
				absPostHolder.userName.setOnClickListener(this);
				absPostHolder.userName.setTag(post.user);
				absPostHolder.userIcon.setOnClickListener(this);
				absPostHolder.userIcon.setTag(post.user);
			} else {
				absPostHolder.userName.setText("");
				absPostHolder.userName.setTextColor(context.getResources().getColorStateList(R.color.item_right_txt_color));
				absPostHolder.abstractImageView.setVisibility(View.GONE);
				absPostHolder.darenIcon.setVisibility(View.GONE);
				absPostHolder.userIcon.setImageDrawable(null);
				absPostHolder.headwearIcon.setVisibility(View.GONE);
				absPostHolder.userName.setTag(null);
				absPostHolder.userIcon.setTag(null);
			}

			if(TextUtils.isEmpty(post.content)){
				absPostHolder.descText.setVisibility(View.GONE);
			} else {
				absPostHolder.descText.setVisibility(View.VISIBLE);
				absPostHolder.descText.setText(post.getSummary(context));
			}

			// Only a non-null first picture is shown, and its Image tag is what onClick opens.
			if(post.pics != null && post.pics.length > 0 && post.pics[0] != null){
				absPostHolder.abstractImage.setVisibility(View.VISIBLE);
				absPostHolder.abstractImage.setOnClickListener(this);
				absPostHolder.abstractImage.setTag(post.pics[0]);

				// A keyed tag remembers the thumbnail URL last laid out on this view, so
				// applyImageLayout runs only when the picture changes, while the image load runs
				// on every bind.
				String oldUrl = (String)absPostHolder.abstractImage.getTag(R.id.image_url_tag);
				if(!post.pics[0].thumbUrl.equals(oldUrl)){
					CircleIcons.applyImageLayout(context, absPostHolder.abstractImage, post.pics[0]);
					absPostHolder.abstractImage.setTag(R.id.image_url_tag, post.pics[0].thumbUrl);
				}
				ImageLoaderUtil.displayImage(post.pics[0].thumbUrl, absPostHolder.abstractImage, imageOptions);
			} else {
				absPostHolder.abstractImage.setVisibility(View.GONE);
			}
			// INVISIBLE keeps the forum label's space in lists that are not solo.
			if(solo){
				absPostHolder.forumText.setText(post.forumName);
				absPostHolder.forumText.setVisibility(View.VISIBLE);
			} else {
				absPostHolder.forumText.setVisibility(View.INVISIBLE);
			}
			break;
		case 2:
			BasePostHolder pinnedHolder = (BasePostHolder) view.getTag();
			pinnedHolder.contentText.setText(post.getTitle(context, true, false, false));
			// Consecutive pinned posts are joined by a divider; the last pinned post, followed by
			// a normal post, an ad or nothing, gets the foot margin instead.
			Post nextPost = getPostAt(position + 1);
			if(nextPost != null && nextPost.isTop){
				pinnedHolder.footMargin.setVisibility(View.GONE);
				pinnedHolder.dividerView.setVisibility(View.VISIBLE);
			} else {
				pinnedHolder.footMargin.setVisibility(View.VISIBLE);
				pinnedHolder.dividerView.setVisibility(View.GONE);
			}
			break;
		case 3:
			AdSimpleView adSimpleView = (AdSimpleView) view;
			// Any ad position other than firstAdIndex must be the second ad, as at most two ad
			// rows exist.
			if(position == this.firstAdIndex){
				adSimpleView.setAd(this.firstAd);
			} else {
				adSimpleView.setAd(this.secondAd);
			}
			break;
		case 4:
			AdAbstractView adAbstractView = (AdAbstractView) view;
			if(position == this.firstAdIndex){
				adAbstractView.setAd(this.firstAd);
			} else {
				adAbstractView.setAd(this.secondAd);
			}
			break;
		}
		return view;
	}

    @Override
    public void onClick(View view){
        // Only views with a non-null tag react; the view id picks the action and instanceof guards
        // each cast.
        Object obj = view.getTag();
        if(obj == null) return;
        switch(view.getId()){
        case R.id.item_post_user:
        case R.id.item_post_user_icon:
            if(obj instanceof User){
                UserDetailActivity.start(context, null, (User)obj);
            }
            break;
        case R.id.item_post_image:
            if(obj instanceof Image){
                // The cast requires the adapter to have been built with an Activity context.
                ImagePagerActivity.start((Activity)context, (Image)obj);
            }
            break;
        }
    }

	/**
	 * Views for type 0 rows; AbstractPostHolder extends it for type 1, and pinned rows use
	 * BasePostHolder alone.
	 */
	static class PostHolder extends BasePostHolder {
		public TextView  likeText;
		public TextView commentCount;
        public View linearLayout;
		public TextView userName;
		public ImageView darenIcon;
		public ImageView postImage;
		public ImageView vipIcon;
		public ImageView abstractImageView;
		public TextView timeText;
	}

	static class BasePostHolder {
		public TextView contentText;
        public View footMargin;
		public View dividerView;
	}

	static class AbstractPostHolder extends PostHolder {
		public CircleImageView userIcon;
		public TextView descText;
		public ImageView abstractImage;
		public TextView forumText;
		public ImageView headwearIcon;
	}
}
