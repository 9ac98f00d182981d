/*
 * Backs the home feed list: each FeedItem is mapped by its numeric type code to one of ten row
 * layouts. Each row is inflated once with a view holder stored as its tag, and every later bind
 * fills that holder from the item. Click listeners point at this adapter, and each clickable view
 * carries the model it acts on in its plain tag, so onClick branches on view id and tag type to
 * open detail screens, route URLs or send a like request. Image views also keep their last loaded
 * URL under R.id.image_url_tag, so rebinding the same URL skips the placeholder.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.FeedItem;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.task.QuestionLoadTask;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.photo.FragmentPhoto;
import com.valbelix.xueba.ui.photo.PhotoDetailActivity;
import com.valbelix.xueba.ui.qa.AnswerListActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.view.PostAppView;
import com.valbelix.xueba.view.RecommendUserView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows are recycled per view type, so getViewTypeCount, getItemViewType and both switches in
 * getView must stay in step whenever a feed type is added or moved.
 */
public class HomeFeedAdapter extends BaseListAdapter implements View.OnClickListener {
    /**
     * At most one like request runs at a time, because onClick checks isRunning on this task
     * before it starts another.
     */
    protected BaseApiTask likeTask;
	/**
	 * Raw list of every PostAppView created for type-2 rows. It is created on the first such row
	 * and nothing here removes entries, so refreshPostViews also reaches rows that have been
	 * recycled.
	 */
	private List postAppViews;
	/**
	 * Placeholder for avatars loaded through loadUrl and for elite avatars. It is given 160x120 dp
	 * bounds once in the constructor and shared by all rows.
	 */
	Drawable loadingDrawable=null;
	int horizontalMargin;
	/**
	 * Passed to displayImage as the fade-in listener for thumbnails, avatars and card icons. Elite
	 * avatars load without it.
	 */
	ImageLoaderUtil.FadeInImageListener imageOptions;
	public int imageSize;
	
	public HomeFeedAdapter(Context context){
        super(context, new ArrayList<FeedItem>());
        int height = ToastHelper.dipToPx(context, 120);
        int width = ToastHelper.dipToPx(context, 160);
        loadingDrawable = context.getResources().getDrawable(R.drawable.ic_image_loading_bg_home);
        loadingDrawable.setBounds(0, 0,width,height);
        horizontalMargin = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        imageOptions = new ImageLoaderUtil.FadeInImageListener();
        int screenWidth = ToastHelper.getScreenWidth(context);
        // A third of the screen width after 32 dp of total margin. For example, a 1080 px screen
        // at 3x density gives (1080 - 96) / 3 = 328 px per thumbnail.
        imageSize = (screenWidth - ToastHelper.dipToPx(context, 32)) / 3;
	}
	
	@Override
	public void addItems(List items){
		// Null or empty input adds nothing, but the list is still notified.
		if(items != null && items.size() > 0){
            //需要去除addTime相同的item
            FeedItem feedItem = (FeedItem) items.get(0);
            // Walks backward from the tail and drops existing items whose addTime equals that of
            // the first incoming item, stopping at the first mismatch. For example, tail times 50,
            // 40, 30, 30 with an incoming first time of 30 leave 50, 40 before the new items are
            // appended.
            int len = this.items.size();
            for (int i=len-1; i>=0; i--) {
                FeedItem item = (FeedItem) this.items.get(i);
                if(item.addTime==feedItem.addTime){
                    this.items.remove(i);
                }else{
                    break;
                }
            }
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

    @Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType can return (0 to 9), since ListView requires each
		// view type to be below this count.
		return 10;
	}
	
	@Override
	public int getItemViewType(int position){
        // Feed type codes with no case fall back to 0, the elite layout. For example, 111 becomes
        // 3 and 7 becomes 9.
        int type = 0;
        switch (((FeedItem)getItem(position)).type){
            case 3:
                //照片
                type = 1;
                break;
            case 4:
                type = 2;
                break;
            case 111:
                //帖子
                type = 3;
                break;
            case 121:
                //问题
                type = 4;
                break;
            case 131:
                //图片
                type = 5;
                break;
            case 211:
                type = 6;
                break;
            case 221:
                type = 7;
                break;
            case 6:
                type = 8;
                break;
            case 7:
                type = 9;
                break;
        }
        return type;
	}

    /**
     * Calls refresh on every PostAppView this adapter has created, and does nothing before the
     * first type-2 row is built.
     */
    public void refreshPostViews(){
        if(postAppViews!=null){
            for (Object item : postAppViews) {
                ((PostAppView)item).refresh();
            }
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView arrives only for the same view type, which is why the tag casts
        // in the bind switch below match the holder created here.
        View view = convertView;
		int type = getItemViewType(position);
		// Inflation and listener wiring happen once per new row; the second switch below rebinds
		// data on every call.
		if(view == null){
            switch (type){
                // Types 0 and 8 share the elite layout and holder. Type 8 binds the first ad item
                // instead of the feed item itself.
                case 0:
                case 8:
                    EliteViewHolder eHolder = new EliteViewHolder();
                    view = inflater.inflate(R.layout.item_home_elite, parent, false);
                    eHolder.avatar = (CircleImageView) view.findViewById(R.id.item_circle_icon);
                    eHolder.nameText = (TextView) view.findViewById(R.id.item_circle_name);
                    eHolder.timeText = (TextView) view.findViewById(R.id.item_post_time);
                    eHolder.contentText = (TextView) view.findViewById(R.id.item_post_content);
                    eHolder.image = (ImageView) view.findViewById(R.id.imageview);
                    eHolder.layout = (LinearLayout) view.findViewById(R.id.linearlayout);
                    eHolder.avatar.setOnClickListener(this);
                    eHolder.layout.setOnClickListener(this);
                    view.setTag(eHolder);
                    break;
				case 1:
					FragmentPhoto.TagViewHolder tViewHolder = new FragmentPhoto.TagViewHolder();
					view = inflater.inflate(R.layout.item_photo_tag, parent, false);
					tViewHolder.title = (TextView) view.findViewById(R.id.item_action_text);
					tViewHolder.image1 = (ImageView) view.findViewById(R.id.imageView1);
					tViewHolder.image2 = (ImageView) view.findViewById(R.id.imageView2);
					tViewHolder.image3 = (ImageView) view.findViewById(R.id.imageView3);
					tViewHolder.actionIcon = view.findViewById(R.id.item_action_icon);
					// The photo-tag layout is reused here with its inner divider hidden and the
					// list divider shown.
					view.findViewById(R.id.divide).setVisibility(View.GONE);
                    view.findViewById(R.id.list_divide).setVisibility(View.VISIBLE);
					tViewHolder.container = (LinearLayout) view.findViewById(R.id.item_photo_linear);
					// Each of the three thumbnails is forced to an imageSize square so that three
					// fit across one row.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tViewHolder.image1.getLayoutParams();
					params.height = imageSize;
					params.width = imageSize;
					tViewHolder.image1.requestLayout();

					params = (LinearLayout.LayoutParams) tViewHolder.image2.getLayoutParams();
					params.height = imageSize;
					params.width = imageSize;
					tViewHolder.image2.requestLayout();

					params = (LinearLayout.LayoutParams) tViewHolder.image3.getLayoutParams();
					params.height = imageSize;
					params.width = imageSize;
					tViewHolder.image3.requestLayout();

					tViewHolder.image1.setOnClickListener(this);
					tViewHolder.image2.setOnClickListener(this);
					tViewHolder.image3.setOnClickListener(this);
					tViewHolder.actionIcon.setOnClickListener(this);
					view.setTag(tViewHolder);
					break;
				case 2:
					// Type-2 rows are a custom view with no holder; the view itself is bound
					// through setApps.
					view = new PostAppView(context, false, "首页");
					if (postAppViews == null){
                        postAppViews = new ArrayList();
                    }
					postAppViews.add((PostAppView)view);
					view.findViewById(R.id.item_question_divide_down).setVisibility(View.VISIBLE);
					break;
                case 3:
                    PostViewHolder pvHolder = new PostViewHolder();
                    view = inflater.inflate(R.layout.item_home_elite_post, parent, false);
                    pvHolder.avatar = (CircleImageView) view.findViewById(R.id.item_user_icon);
					pvHolder.vipIcon = (ImageView) view.findViewById(R.id.iv_post_vip);
                    pvHolder.nameText = (TextView) view.findViewById(R.id.item_post_username);
					pvHolder.timeText = (TextView) view.findViewById(R.id.item_post_addtime);
                    pvHolder.contentArea = (LinearLayout) view.findViewById(R.id.item_post_content_area);
					pvHolder.contentText = (TextView) view.findViewById(R.id.item_post_content_text);
					pvHolder.descText = (TextView) view.findViewById(R.id.item_post_content_desc);
                    pvHolder.contentImage = (ImageView) view.findViewById(R.id.item_post_content_image);
                    pvHolder.forumText = (TextView) view.findViewById(R.id.item_post_forum);
					pvHolder.headwear = (ImageView) view.findViewById(R.id.iv_headwear);
                    pvHolder.avatar.setOnClickListener(this);
                    pvHolder.contentArea.setOnClickListener(this);
                    view.setTag(pvHolder);
                    break;
                case 4:
                case 5:
                    // Questions (4) and photos (5) share one layout, and the bind switch sets the
                    // operation text, bottom icon and bottom text separately for each type.
                    QuestionPhotoViewHolder qpvHolder = new QuestionPhotoViewHolder();
                    view = inflater.inflate(R.layout.item_home_elite_pho_qu, parent, false);
                    qpvHolder.avatar = (CircleImageView) view.findViewById(R.id.item_user_icon);
					qpvHolder.vipIcon = (ImageView) view.findViewById(R.id.iv_phoqu_vip);
                    qpvHolder.nameText = (TextView) view.findViewById(R.id.item_phoqu_username);
                    qpvHolder.operationText = (TextView) view.findViewById(R.id.tv_phoqu_operation);
					qpvHolder.timeText = (TextView) view.findViewById(R.id.item_phoqu_addtime);
                    qpvHolder.contentArea = (LinearLayout) view.findViewById(R.id.item_phoqu_content_area);
					qpvHolder.contentText = (TextView) view.findViewById(R.id.item_phoqu_content_text);
                    qpvHolder.contentImage = (ImageView) view.findViewById(R.id.item_phoqu_content_image);
                    qpvHolder.tagText = (TextView) view.findViewById(R.id.tv_phoqu_tag);
                    qpvHolder.bottomArea = (LinearLayout) view.findViewById(R.id.ll_phoqu_bottom_click);
                    qpvHolder.bottomIcon = (ImageView) view.findViewById(R.id.iv_phoqu_bottom_icon);
                    qpvHolder.bottomText = (TextView) view.findViewById(R.id.tv_phoqu_bottom_text);
					qpvHolder.headwear = (ImageView) view.findViewById(R.id.iv_headwear);
                    qpvHolder.avatar.setOnClickListener(this);
                    qpvHolder.contentArea.setOnClickListener(this);
                    qpvHolder.bottomArea.setOnClickListener(this);
                    view.setTag(qpvHolder);
                    break;
                case 6:
                case 7:
                    // Types 6 and 7 share the card layout and are bound identically.
                    CardViewHolder cViewHolder = new CardViewHolder();
                    view = inflater.inflate(R.layout.item_home_elite_card, parent, false);
                    cViewHolder.avatar = (CircleImageView) view.findViewById(R.id.item_user_icon);
					cViewHolder.vipIcon = (ImageView) view.findViewById(R.id.iv_card_vip);
                    cViewHolder.nameText = (TextView) view.findViewById(R.id.item_card_user_name);
                    cViewHolder.timeText = (TextView) view.findViewById(R.id.item_card_post_time);
                    cViewHolder.contentArea = (LinearLayout) view.findViewById(R.id.item_card_content_area);
                    cViewHolder.contentIcon = (ImageView) view.findViewById(R.id.iv_card_icon);
					cViewHolder.contentText = (TextView) view.findViewById(R.id.item_card_text);
					cViewHolder.headwear = (ImageView) view.findViewById(R.id.iv_headwear);
                    cViewHolder.avatar.setOnClickListener(this);
                    cViewHolder.contentArea.setOnClickListener(this);
                    view.setTag(cViewHolder);
                    break;
                case 9:
                    // Recommended-user rows are self-contained views with no holder, bound through
                    // setData.
                    view = new RecommendUserView(context);
                    break;
			}
		}
		
		FeedItem item = (FeedItem)getItem(position);
		switch (type) {
		case 0:
			// The FeedItem goes into each clickable view's plain tag for onClick, while the loaded
			// URL sits in the keyed tag, so the two never overwrite each other.
			EliteViewHolder eHolder = (EliteViewHolder) view.getTag();
			if (item.source != null) {
                // The placeholder is shown only when the URL differs from the one last loaded into
                // this view, so rebinding the same row does not flash it.
                String tag = (String) eHolder.avatar.getTag(R.id.image_url_tag);
                if(!item.source.pic.equals(tag)){
                    eHolder.avatar.setImageDrawable(loadingDrawable);
                    eHolder.avatar.setTag(R.id.image_url_tag, item.source.pic);
                }
                ImageLoaderUtil.displayImage(item.source.pic, eHolder.avatar);
                eHolder.nameText.setText(item.source.name);
			}
            eHolder.contentText.setText(item.title);
			eHolder.timeText.setText(TimeUtil.formatRelativeTime(item.addTime));
            if(!TextUtils.isEmpty(item.pic)){
                eHolder.image.setVisibility(View.VISIBLE);
				String tag = (String) eHolder.image.getTag(R.id.image_url_tag);
				if(!item.pic.equals(tag)){
					eHolder.image.setImageResource(R.drawable.ic_image_loading_bg_home);
					eHolder.image.setTag(R.id.image_url_tag, item.pic);
				}
                ImageLoaderUtil.displayImage(item.pic, eHolder.image, imageOptions);
            }else{
                eHolder.image.setVisibility(View.GONE);
            }
			eHolder.layout.setTag(item);
			eHolder.avatar.setTag(item);
			break;
		case 1:
			FragmentPhoto.TagViewHolder tViewHolder = (FragmentPhoto.TagViewHolder) view.getTag();
			// Each present thumbnail is tagged with the whole FeedItem so a tap can open all its
			// photos. Slots past the last non-null photo are blanked white and untagged, so
			// onClick ignores taps on them.
			tViewHolder.actionIcon.setTag(item);
			tViewHolder.title.setText("#" + item.source.name);
			if (item.photos != null && item.photos.length > 0
					&& item.photos[0] != null) {
				loadPhoto(item.photos[0], tViewHolder.image1);
				tViewHolder.image1.setTag(item);
				if (item.photos.length > 1 && item.photos[1] != null) {
					loadPhoto(item.photos[1], tViewHolder.image2);
					tViewHolder.image2.setTag(item);
					if (item.photos.length > 2 && item.photos[2] != null) {
						loadPhoto(item.photos[2], tViewHolder.image3);
						tViewHolder.image3.setTag(item);
					}else {
						tViewHolder.image3.setImageResource(R.color.white);
						tViewHolder.image3.setTag(null);
					}
				}else {
					tViewHolder.image2.setImageResource(R.color.white);
					tViewHolder.image2.setTag(null);
					tViewHolder.image3.setImageResource(R.color.white);
					tViewHolder.image3.setTag(null);
				}
			}else {
				tViewHolder.image1.setImageResource(R.color.white);
				tViewHolder.image1.setTag(null);
				tViewHolder.image2.setImageResource(R.color.white);
				tViewHolder.image2.setTag(null);
				tViewHolder.image3.setImageResource(R.color.white);
				tViewHolder.image3.setTag(null);
			}
			break;
		case 2:
			((PostAppView) view).setApps(item.apps, false);
			break;
        case 3:
            PostViewHolder pvHolder = (PostViewHolder) view.getTag();
            // The avatar tag is cleared first, so when the item has no user a tap on a recycled
            // avatar finds a null tag and onClick returns early.
            pvHolder.avatar.setTag(null);
            if(item.user!=null){
                loadUrl(item.user.avatarTiny,pvHolder.avatar);
                // Nicknames are shortened to the character count getMaxTextLength computes from
                // the screen width.
                pvHolder.nameText.setText(truncateText(item.user.nickname, getMaxTextLength()));
                pvHolder.avatar.setTag(item.user);
				// Only whether the vip object is non-null decides the VIP colour and badge.
				setVipStyle(item.user.vip==null?false:true,pvHolder.vipIcon,pvHolder.nameText);
				if (item.user.headwear != null)
				{
					ImageLoaderUtil.displayImage(item.user.headwear.picUrl, pvHolder.headwear);
					pvHolder.headwear.setVisibility(View.VISIBLE);
				}
				else
				{
					pvHolder.headwear.setVisibility(View.GONE);
				}
            }
            pvHolder.contentText.setText(item.post.title);
            pvHolder.timeText.setText(TimeUtil.formatRelativeTime(item.post.addTime));
            String content = item.post.content;
            if(!TextUtils.isEmpty(content)){
                pvHolder.descText.setText(content);
                pvHolder.descText.setVisibility(View.VISIBLE);
            }else{
                pvHolder.descText.setVisibility(View.GONE);
            }
            pvHolder.forumText.setText(item.post.forumName);
            // Only the first picture is shown, and only when it is non-null; otherwise the image
            // view is hidden.
            if(item.post.pics!=null && item.post.pics.length>0 && item.post.pics[0]!=null){
                loadImage(item.post.pics[0],pvHolder.contentImage);
                pvHolder.contentImage.setVisibility(View.VISIBLE);
            }else{
                pvHolder.contentImage.setVisibility(View.GONE);
            }
            pvHolder.contentArea.setTag(item.post);
            break;
        case 4:
            QuestionPhotoViewHolder qpvPhotoHolder = (QuestionPhotoViewHolder) view.getTag();
            if(item.user!=null){
                loadUrl(item.user.avatarTiny,qpvPhotoHolder.avatar);
                qpvPhotoHolder.nameText.setText(truncateText(item.user.nickname, getMaxTextLength()));
                qpvPhotoHolder.avatar.setTag(item.user);
				setVipStyle(item.user.vip==null?false:true,qpvPhotoHolder.vipIcon,qpvPhotoHolder.nameText);
				if (item.user.headwear != null)
				{
					ImageLoaderUtil.displayImage(item.user.headwear.picUrl, qpvPhotoHolder.headwear);
					qpvPhotoHolder.headwear.setVisibility(View.VISIBLE);
				}
				else
				{
					qpvPhotoHolder.headwear.setVisibility(View.GONE);
				}
            }
            qpvPhotoHolder.operationText.setText("问了一个问题");
            qpvPhotoHolder.timeText.setText(TimeUtil.formatRelativeTime(item.question.addTime));
            qpvPhotoHolder.contentText.setText(item.question.content);
            if(item.question.pics!=null && item.question.pics.length>0 && item.question.pics[0]!=null){
                qpvPhotoHolder.contentImage.setVisibility(View.VISIBLE);
                loadImage(item.question.pics[0],qpvPhotoHolder.contentImage);
            }else{
                qpvPhotoHolder.contentImage.setVisibility(View.GONE);
            }
            qpvPhotoHolder.tagText.setText(item.question.cateStr);
            qpvPhotoHolder.bottomIcon.setImageResource(R.drawable.ic_item_bottom_answer);
            qpvPhotoHolder.bottomText.setText("抢答");
            // contentArea and bottomArea both carry the Question. onClick opens the question
            // detail screen for the first and the answer list with the input method for the
            // second.
            qpvPhotoHolder.contentArea.setTag(item.question);
            qpvPhotoHolder.bottomArea.setTag(item.question);
            break;
        case 5:
            QuestionPhotoViewHolder qpvHolder = (QuestionPhotoViewHolder) view.getTag();
            if(item.user!=null){
                loadUrl(item.user.avatarTiny,qpvHolder.avatar);
                qpvHolder.nameText.setText(truncateText(item.user.nickname, getMaxTextLength()));
                qpvHolder.avatar.setTag(item.user);
				setVipStyle(item.user.vip==null?false:true,qpvHolder.vipIcon,qpvHolder.nameText);
				if (item.user.headwear != null)
				{
					ImageLoaderUtil.displayImage(item.user.headwear.picUrl, qpvHolder.headwear);
					qpvHolder.headwear.setVisibility(View.VISIBLE);
				}
				else
				{
					qpvHolder.headwear.setVisibility(View.GONE);
				}
            }
            qpvHolder.operationText.setText("发布了一张图片");
            qpvHolder.timeText.setText(TimeUtil.formatRelativeTime(item.photo.addTime));
            if(!TextUtils.isEmpty(item.photo.description)){
                qpvHolder.contentText.setText(item.photo.description);
                qpvHolder.contentText.setVisibility(View.VISIBLE);
            }else{
                qpvHolder.contentText.setVisibility(View.GONE);
            }
            if(item.photo.image!=null){
                qpvHolder.contentImage.setVisibility(View.VISIBLE);
                loadImage(item.photo.image,qpvHolder.contentImage);
            }else{
                qpvHolder.contentImage.setVisibility(View.GONE);
            }
            if(item.photo.tags!=null && item.photo.tags.length>0){
                qpvHolder.tagText.setText(item.photo.tags[0].name);
                qpvHolder.tagText.setVisibility(View.VISIBLE);
            }else{
                qpvHolder.tagText.setVisibility(View.GONE);
            }
            // The bottom button reflects the current like state, and the like handler in onClick
            // reads the same FeedPhoto to choose between like and unlike.
            if(item.photo.isLike){
                qpvHolder.bottomText.setText("已喜欢");
                qpvHolder.bottomIcon.setImageResource(R.drawable.ic_item_bottom_liked);
            }else{
                qpvHolder.bottomText.setText("喜欢");
                qpvHolder.bottomIcon.setImageResource(R.drawable.ic_item_bottom_like);
            }

            qpvHolder.contentArea.setTag(item.photo);

            qpvHolder.bottomArea.setTag(item.photo);
            // The bottom area also keeps its icon and text views under keyed tags, so the like
            // handler, which only receives the clicked view, can animate and pass them on.
            qpvHolder.bottomArea.setTag(R.id.iv_phoqu_bottom_icon,qpvHolder.bottomIcon);
            qpvHolder.bottomArea.setTag(R.id.tv_phoqu_bottom_text,qpvHolder.bottomText);
            break;
        case 6:
        case 7:
            CardViewHolder cardViewHolder = (CardViewHolder) view.getTag();
            if(item.user!=null){
                loadUrl(item.user.avatarTiny,cardViewHolder.avatar);
                // Card rows show the full nickname without truncation.
                cardViewHolder.nameText.setText(item.user.nickname);
                cardViewHolder.avatar.setTag(item.user);
				setVipStyle(item.user.vip==null?false:true,cardViewHolder.vipIcon,cardViewHolder.nameText);
				if (item.user.headwear != null)
				{
					ImageLoaderUtil.displayImage(item.user.headwear.picUrl, cardViewHolder.headwear);
					cardViewHolder.headwear.setVisibility(View.VISIBLE);
				}
				else
				{
					cardViewHolder.headwear.setVisibility(View.GONE);
				}
            }
            cardViewHolder.timeText.setText(TimeUtil.formatRelativeTime(item.addTime));
			// This uses the same URL check as loadUrl, but with the resource placeholder instead
			// of loadingDrawable.
			String tag = (String) cardViewHolder.contentIcon.getTag(R.id.image_url_tag);
			if(!item.notice.icon.equals(tag)){
				cardViewHolder.contentIcon.setImageResource(R.drawable.ic_image_loading_bg_home);
				cardViewHolder.contentIcon.setTag(R.id.image_url_tag, item.notice.icon);
			}
            ImageLoaderUtil.displayImage(item.notice.icon,cardViewHolder.contentIcon, imageOptions);
			cardViewHolder.contentText.setText(item.notice.message);
			cardViewHolder.contentArea.setTag(item.notice);
            break;
        case 8:
            EliteViewHolder eeHolder = (EliteViewHolder) view.getTag();
			// Ad rows bind from the first entry of item.ads, and the elite views and click tags
			// all refer to that ad item rather than to the wrapper.
			FeedItem adItem = item.ads.get(0);
			String imageTag = (String) eeHolder.avatar.getTag(R.id.image_url_tag);
			String iconUrl = adItem.source.pic;
			if (!iconUrl.equals(imageTag)) {
				eeHolder.avatar.setImageDrawable(loadingDrawable);
				eeHolder.avatar.setTag(R.id.image_url_tag, iconUrl);
			}
			ImageLoaderUtil.displayImage(iconUrl, eeHolder.avatar);
			eeHolder.nameText.setText(adItem.source.name);
            eeHolder.contentText.setText(adItem.title);
			// A non-empty ad label replaces the relative time.
			if (!TextUtils.isEmpty(adItem.label)) {
				eeHolder.timeText.setText(adItem.label);
			} else {
				eeHolder.timeText.setText(TimeUtil.formatRelativeTime(adItem.addTime));
			}
            if(!TextUtils.isEmpty(adItem.pic)){
                eeHolder.image.setVisibility(View.VISIBLE);
				String imgTag = (String) eeHolder.image.getTag(R.id.image_url_tag);
				if(!adItem.pic.equals(imgTag)){
					eeHolder.image.setImageResource(R.drawable.ic_image_loading_bg_home);
					eeHolder.image.setTag(R.id.image_url_tag, adItem.pic);
				}
                ImageLoaderUtil.displayImage(adItem.pic, eeHolder.image, imageOptions);
            }else{
                eeHolder.image.setVisibility(View.GONE);
            }
			eeHolder.layout.setTag(adItem);
			eeHolder.avatar.setTag(adItem);
			break;
        case 9:
            RecommendUserView recommendUserView = (RecommendUserView) view;
            // setData runs only when the item carries a users list.
            if(item!=null && item.users!=null)recommendUserView.setData(item);
            break;
        default:
			break;
		}
		
		return view;
	}
	
	/**
	 * Compares against the full image URL but loads the thumbnail, so the keyed tag holds the full
	 * URL. When that URL changes, the view is reset to white before loading.
	 */
	void loadPhoto(FeedPhoto photo, ImageView view){
		String tag = (String) view.getTag(R.id.image_url_tag);
		if(!photo.image.url.equals(tag)){
            view.setImageResource(R.color.white);
			view.setTag(R.id.image_url_tag, photo.image.url);
		}
		
		ImageLoaderUtil.displayImage(photo.image.thumbUrl, view, imageOptions);
	}

    /**
     * Used for avatars: loadingDrawable is shown only when the URL differs from the last one
     * loaded here, and the fade-in listener is applied to every load.
     */
    void loadUrl(String url, ImageView view){
        String tag = (String) view.getTag(R.id.image_url_tag);
        if(!url.equals(tag)){
            view.setImageDrawable(loadingDrawable);
            view.setTag(R.id.image_url_tag, url);
        }

        ImageLoaderUtil.displayImage(url, view, imageOptions);
    }

    /**
     * Keyed on the thumbnail URL. CircleIcons.applyImageLayout runs only when that URL changes, so
     * rebinding the same image leaves the view's layout as it was.
     */
    void loadImage(Image image, ImageView view){
        String tag = (String) view.getTag(R.id.image_url_tag);
        if(!image.thumbUrl.equals(tag)){
            CircleIcons.applyImageLayout(context, view, image);
            view.setTag(R.id.image_url_tag, image.thumbUrl);
        }

        ImageLoaderUtil.displayImage(image.thumbUrl, view, imageOptions);
    }
	
	/**
	 * Name colour and badge visibility are set in both branches, so a recycled row never keeps the
	 * previous user's VIP look.
	 */
	void setVipStyle(boolean vip, ImageView iconImage, TextView nameText){
		if(vip){
            nameText.setTextColor(context.getResources().getColor(R.color.item_circle_vip_name));
			iconImage.setVisibility(View.VISIBLE);
		}else{
            nameText.setTextColor(context.getResources().getColor(R.color.item_circle_text));
			iconImage.setVisibility(View.GONE);
		}
	}
    /**
     * Text at or under maxLength is returned unchanged; longer text goes through
     * StringUtils.ellipsize with the same limit.
     */
    String truncateText(String text,int maxLength){
        String ellipsize = text;
        if(text.length()>maxLength){
            ellipsize = com.valbelix.xueba.util.StringUtils.ellipsize(text,maxLength);
        }
        return ellipsize;
    }

    @Override
    public void onClick(View v) {
        // Every clickable view carries its model in the plain tag, so an untagged view, such as an
        // empty thumbnail slot, is ignored.
        Object object = v.getTag();
		// Action code sent with a like request: 1 adds a like, 2 removes an existing one.
		int action = 1;
        if (object == null){
            return;
        }
        switch(v.getId()){
            // This avatar id is shared by the post, question/photo and card layouts, whose avatars
            // are tagged with a User.
            case R.id.item_user_icon:
                if(object instanceof User){
                    User user = (User) object;
                    UserDetailActivity.start(context, user.uid, null);
                }
                break;
            case R.id.ll_phoqu_bottom_click:
                {
                    if(object instanceof Question){
                        Question question = (Question) object;
						// Answering and liking both require a valid session. Without one, a login
						// hint is shown and nothing else happens.
						if (!AccountManager.getInstance(context).isSessionValid()){
							DialogUtils.showLoginHint(context);
							return;
						}
						Intent intent = new Intent(context, AnswerListActivity.class);
                        intent.putExtra("extra_input_method", true);
                        intent.putExtra("extra_question", question);
                        intent.putExtra("extra_answer_uid", AccountManager.getInstance(context).getUser().uid);
                        context.startActivity(intent);
					}else if(object instanceof FeedPhoto){
						FeedPhoto feedPhoto = (FeedPhoto) object;
                        if(!AccountManager.getInstance(context).isSessionValid()){
                            DialogUtils.showLoginHint(context);
                            return;
                        }
                        // Taps that arrive while a like request is in flight are dropped.
                        if(likeTask!=null && likeTask.isRunning()){
                            return;
                        }
						HashMap<String, String> params = new HashMap<String, String>(2);
						// likeNum is adjusted before the request is sent, but isLike is not
						// changed here; the callback receives the photo together with the bottom
						// text and icon views.
						if(feedPhoto.isLike){
							feedPhoto.likeNum--;
							params.put("action", "取消");
							action = 2;
						}else{
							feedPhoto.likeNum++;
							params.put("action", "点赞");
						}
						params.put("view", "详情");
						Analytics.onEvent(context, "click_photo_like", params);
                        UiUtil.playLikeAnimation((ImageView) v.getTag(R.id.iv_phoqu_bottom_icon));
                        TextView textView = (TextView) v.getTag(R.id.tv_phoqu_bottom_text);
                        ImageView imageView = (ImageView) v.getTag(R.id.iv_phoqu_bottom_icon);
                        // The task receives the photo id and the action code. For example, tapping
                        // an already liked photo decrements likeNum and sends action 2.
                        likeTask = new QuestionLoadTask(context, feedPhoto.id, action);
                        likeTask.setCallback(new LikeResultCallback(this, feedPhoto, textView, imageView));
						likeTask.executeTask(new Void[0]);
					}
                }
                break;
            case R.id.item_phoqu_content_area:
                if(object instanceof Question){
                    Question question = (Question) object;
                    Intent intent = new Intent(context, QuestionDetailActivity.class);
                    intent.putExtra("extra_question_id", question.questionId);
                    context.startActivity(intent);
                }else if(object instanceof FeedPhoto){
					FeedPhoto feedPhoto = (FeedPhoto) object;
                    Intent intent = new Intent(context, PhotoDetailActivity.class);
                    intent.putExtra("photo_id", feedPhoto.id);
                    context.startActivity(intent);
				}
                break;
			case R.id.item_card_content_area:
				// Card rows route through the notice's router value with the home recommendation
				// source label.
				if(object instanceof FeedItem.FeedNotice){
					FeedItem.FeedNotice notice = (FeedItem.FeedNotice) object;
					UrlRouter.routeUrl(context, notice.router, "首页推荐");
				}
				break;
			case R.id.item_post_content_area:
				if (object instanceof Post){
					Post post = (Post) object;
					CommentListActivity.launch(context, null, post.postId, null, "首页推荐");
				}
				break;
            // Elite body: routes the FeedItem's router. Any exception from routing or the
            // analytics event is caught and ignored, so the tap then does nothing.
            case R.id.linearlayout:
                {
					FeedItem i = (FeedItem) object;
					try {
						UrlRouter.routeUrl(context, i.router, "首页推荐");
						Analytics.onEvent(context, "click_home_hot");
					} catch (Exception e) {}
				}
                break;
			// Elite avatar: routes the source's router, and is skipped when the item has no
			// source.
			case R.id.item_circle_icon:
				{
					FeedItem i = (FeedItem) object;
					if (i.source != null){
						try {
							UrlRouter.routeUrl(context, i.source.router, "首页推荐");
							Analytics.onEvent(context, "click_home_hot");
						} catch (Exception e) {}
					}
				}
				break;
			case R.id.imageView1:
			case R.id.imageView2:
			case R.id.imageView3:
				// Maps the clicked slot to a 1-based index. PhotoDetailActivity receives all photo
				// ids and the index minus one, so the third thumbnail opens index 2.
				int index = 1;
				if (v.getId() == R.id.imageView1) {
					index = 1;
				}else if (v.getId() == R.id.imageView2) {
					index = 2;
				}else if (v.getId() == R.id.imageView3) {
					index = 3;
				}
				FeedItem item = (FeedItem) object;
				if (object != null && item instanceof FeedItem){
					// Ids are read from every entry of item.photos, so each entry must be non-null
					// at this point.
					long[] photoIds = new long[item.photos.length];
					for (int i=0; i<photoIds.length; i++){
						photoIds[i] = item.photos[i].id;
					}
					Intent intent = new Intent(context, PhotoDetailActivity.class);
					intent.putExtra("photo_ids", photoIds);
					intent.putExtra("extra_photo_index", index-1);
					context.startActivity(intent);
				}
				// The analytics event is sent with the 1-based slot label whether or not an
				// activity was started.
				HashMap<String, String> params = new HashMap<String, String>(1);
				params.put("选项", "照片"+index);
				Analytics.onEvent(context, "click_home_tag", params);
				break;
			// The tag row's action icon routes the tag source's router and logs the same event
			// with a different option value.
			case R.id.item_action_icon:
				{
					FeedItem i = (FeedItem) object;
					UrlRouter.routeUrl(context, i.source.router, null);
					HashMap<String, String> m = new HashMap<String, String>(1);
					m.put("选项", "标签");
					Analytics.onEvent(context, "click_home_tag", m);
				}
				break;
			default:
				break;
        }
    }

    /**
     * Estimates how many characters a nickname may show: screen width minus 238 dp of fixed
     * layout, converted to dp, divided by 14, minus one. For example, a 360 dp screen gives (360 -
     * 238) / 14 - 1 = 7.
     */
    public int getMaxTextLength(){
        int width = ToastHelper.getScreenWidth(context);
        int padding = ToastHelper.dipToPx(context,58+144+36);
        return ToastHelper.pxToDip(context,width-padding)/14-1;
    }

	/**
	 * Holder for the elite layout used by types 0 and 8, where the layout and the avatar are the
	 * click targets.
	 */
	static class EliteViewHolder {
		CircleImageView avatar;
		TextView nameText;
		TextView timeText;
		TextView contentText;
		ImageView image;
		LinearLayout layout;
	}

    /**
     * Holder for post rows (type 3), where the avatar and the content area receive clicks.
     */
    static class PostViewHolder{
        CircleImageView avatar;
        ImageView vipIcon;
        TextView nameText;
        TextView timeText;
        LinearLayout contentArea;
        TextView contentText;
        TextView descText;
        ImageView contentImage;
        TextView forumText;
		ImageView headwear;
    }

    /**
     * Holder for the shared question/photo layout (types 4 and 5), where the avatar, contentArea
     * and bottomArea receive clicks.
     */
    static class QuestionPhotoViewHolder{
        CircleImageView avatar;
        ImageView vipIcon;
        TextView nameText;
        TextView operationText;
        TextView timeText;
        LinearLayout contentArea;
        TextView contentText;
        ImageView contentImage;
        TextView tagText;
        LinearLayout bottomArea;
        ImageView bottomIcon;
        TextView bottomText;
		ImageView headwear;
    }

    /**
     * Holder for notice cards (types 6 and 7), where the avatar and the content area receive
     * clicks.
     */
    static class CardViewHolder{
        CircleImageView avatar;
        ImageView vipIcon;
        TextView nameText;
        TextView timeText;
        LinearLayout contentArea;
        ImageView contentIcon;
        TextView contentText;
		ImageView headwear;
    }
}
