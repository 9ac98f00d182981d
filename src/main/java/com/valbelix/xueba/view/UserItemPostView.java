/*
 * List row that shows one of a user's posts under a header that counts their topics. initView
 * inflates item_user_post_layout and caches its child views. bindPost fills those views from a
 * User and a Post and stores both. onClick uses the stored values to open the image viewer, the
 * user's post list or the comment list, so bindPost has to run before any clickable part is
 * tapped. A reused row is refreshed by calling bindPost again.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.user.UserPostActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

public class UserItemPostView extends LinearLayout implements View.OnClickListener {
    /**
     * Used both to launch activities and for Post's text helpers. The image click casts it to
     * Activity, so that path needs an Activity context.
     */
    private Context context;
    public ImageView daRenIcon;// 达人Icon
    public ImageView vipIcon;//VIP图标
    public TextView likeNum;// 点赞数
    public TextView commentNum;// 评论数
    public CircleImageView avatar;// 头像
    public TextView userName;// 用户
    public TextView time;// 时间
    public TextView desc;// 内容
    public ImageView image;// 帖子配图
    public TextView content;// 帖子内容
    public TextView forum;// 话题名称

    private TextView photoTitle;//话题数量标题
    private View photoLayout;
    private User user;
    private Post post;
    private View userItem;

    /**
     * Created in the first bindPost that shows an image, then reused by later binds of this view.
     */
    private ImageLoaderUtil.FadeInImageListener imageLoadListener;

    public UserItemPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UserItemPostView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.white);

        LayoutInflater inflater = LayoutInflater.from(context);
        View vView = inflater.inflate(R.layout.item_user_post_layout, this);

        photoTitle = (TextView) vView.findViewById(R.id.user_photo_title);
        photoLayout = vView.findViewById(R.id.user_photo_layout);
        vipIcon=(ImageView) vView.findViewById(R.id.user_post_layout_imageview);
        photoLayout.setOnClickListener(this);
        userItem= vView.findViewById(R.id.user_item1);
        userItem.setOnClickListener(this);
        avatar = (CircleImageView) vView.findViewById(R.id.item_post_user_icon);
        userName = (TextView) vView.findViewById(R.id.item_post_user);
        daRenIcon = (ImageView) vView.findViewById(R.id.item_post_daren);
        time = (TextView) vView.findViewById(R.id.item_post_time);
        content = (TextView) vView.findViewById(R.id.item_post_content);
        desc = (TextView) vView.findViewById(R.id.item_post_desc);
        image = (ImageView) vView.findViewById(R.id.item_post_image);
        image.setOnClickListener(this);
        commentNum = (TextView) vView.findViewById(R.id.item_post_comment_num);
        likeNum = (TextView) vView.findViewById(R.id.item_post_like);
        forum = (TextView) vView.findViewById(R.id.item_post_forum);
    }

    public void bindPost(User user, Post post, int sumCounts) {
        this.user = user;
        this.post = post;
        // The header shows the caller's count; for example, sumCounts 12 gives 话题(12).
        photoTitle.setText(String.format("话题(%d)", sumCounts));
        // A null author clears the name, the expert badge, vipIcon and avatar.
        if (post.user != null) {
            if (post.user.nickname != null){
                //判断是否为vip，且进行分别处理
                if(post.user.vip!=null){
                    vipIcon.setVisibility(VISIBLE);
                    userName.setText(post.user.nickname);
                    userName.setTextColor(getResources().getColorStateList(R.color.item_circle_vip_name));//设置vip用户特有样式
                }else {//普通用户设置
                    vipIcon.setVisibility(GONE);
                    userName.setText(post.user.nickname);
                    userName.setTextColor(getResources().getColorStateList(R.color.item_right_txt_color));
                }
                // A resource id of 0 from CircleIcons means no badge for this expert level, so the
                // icon is hidden instead of shown empty.
                int daRenRes = CircleIcons.getLevelDrawableRes(post.user.expertLevel);
                if (daRenRes == 0) {
                    daRenIcon.setVisibility(GONE);
                } else {
                    daRenIcon.setVisibility(VISIBLE);
                    daRenIcon.setImageResource(daRenRes);
                }
            } else {
                userName.setText("");
                daRenIcon.setVisibility(GONE);
            }
            // The avatar is loaded from avatarTiny whenever an author exists, even when the
            // nickname is missing.
            ImageLoaderUtil.displayImage(post.user.avatarTiny, avatar);
        } else {
            userName.setText("");
            daRenIcon.setVisibility(GONE);
            vipIcon.setVisibility(GONE);
            ImageLoaderUtil.displayImage(null, avatar);
        }
        // Null or empty content hides the summary line instead of leaving a blank gap.
        if (TextUtils.isEmpty(post.content)) {
            desc.setVisibility(GONE);
        } else {
            desc.setVisibility(VISIBLE);
            desc.setText(post.getSummary(context));
        }
        time.setText(TimeUtil.formatRelativeTime(post.lastCommentTime));
        content.setText(post.getTitle(context, false, false, false));
        // Only the first picture is shown. A null array, an empty array or a null first entry
        // hides the image.
        if (post.pics != null && post.pics.length > 0 && post.pics[0] != null) {
            image.setVisibility(VISIBLE);
            // 图片地址变化时才重新设置配图尺寸
            if (!post.pics[0].url.equals((String) image.getTag(R.id.image_url_tag))) {
                CircleIcons.applyImageLayout(context, image, post.pics[0]);
                // The tag records the URL whose size was last applied, so rebinding a row to the
                // same picture skips recomputing its layout.
                image.setTag(R.id.image_url_tag, post.pics[0].url);
            }
            // The conditional both assigns and passes the listener, so the listener is created on
            // the first call only.
            ImageLoaderUtil.displayImage(post.pics[0].url, image,
                    imageLoadListener == null ? imageLoadListener = new ImageLoaderUtil.FadeInImageListener() : imageLoadListener);
        } else {
            image.setVisibility(GONE);
        }
        forum.setText(post.forumName);
        // Zero or negative counts show as an empty label rather than 0.
        if (post.commentNum > 0) {
            commentNum.setText(String.valueOf(post.commentNum));
        } else {
            commentNum.setText("");
        }
        if (post.likeNum > 0) {
            likeNum.setText(String.valueOf(post.likeNum));
        } else {
            likeNum.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_post_image:
                // The picture checks are repeated because the click reads the post from the last
                // bind.
                if (post.pics != null && post.pics.length > 0 && post.pics[0] != null)
                    ImagePagerActivity.start((Activity) context, post.pics[0]);
                break;
            case R.id.user_photo_layout:
                // Passes the bound User under the key extra_user, as received by bindPost.
                context.startActivity(new Intent(context,UserPostActivity.class)
                        .putExtra("extra_user",user));
                break;
            case R.id.user_item1:
                // Opens the comment list for the bound post and passes 个人页面 as the last argument.
                CommentListActivity.launch(context, post, -1L, null, "个人页面");
                break;
        }
    }
}
