/*
 * Renders one photo's detail page (author row, screen-sized image, caption, like and follow
 * controls, and a row of liker avatars) and drives its network requests. setModel binds a
 * PhotoDetailModel. When the photo or likers are missing, DetailLoadTask fetches both and writes
 * them into the model it started for, then refreshContent and updateLikers redraw. onClick routes
 * taps to profile, chat, image and likes screens, an optimistic like toggle, a follow request, or
 * a delete or report confirmation dialog, and LikesLoadTask performs the delete or report request.
 * One instance serves many models, so each bind cancels the running detail load and resets the
 * pull-to-refresh state.
 */
package com.valbelix.xueba.ui.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.entity.photo.PhotoLike;
import com.valbelix.xueba.task.QuestionLoadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.chat.ChatActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoDetailView extends LinearLayout implements View.OnClickListener {

    protected Context context;

    protected View rootView;

    protected PhotoDetailModel model;

    protected PullToRefreshScrollView refreshLayout;
    protected ScrollView scrollView;

    protected CircleImageView avatarView;
    protected TextView nameText;
    protected TextView contentText;
    protected ImageView photoImage;
    protected ProgressBar progressBar;

    protected ImageView vipIcon;

    protected TextView commentText;

    protected ImageView likeIcon;
    protected TextView likeText;
    protected TextView reportText;
    protected View likeLayout;

    protected View followButton;
    protected TextView followText;

    protected LinearLayout likersContainer;
    protected TextView likeCountText;

    /**
     * Computed in updateLikers and read by addLikerIcon and addMoreButton, so they are valid only
     * after updateLikers has run.
     */
    protected int iconSize;
    protected int iconMargin;

    /**
     * Each task reference lets its starter skip a new request while the previous one is still
     * running.
     */
    protected BaseApiTask detailTask;
    protected BaseApiTask likersTask;
    protected BaseApiTask likeTask;
    protected BaseApiTask likesTask;
    protected BaseApiTask followTask;

    /**
     * Created lazily by showProgress and shared by every delete and report request of this view.
     */
    protected ProgressDialog progressDialog;

    /**
     * Posted by setModel for models without a photo, and removed on every rebind so a pending post
     * from the previous model cannot fire.
     */
    private Runnable refreshRunnable = new PhotoDetailStopRefreshRunnable(this);

    public PhotoDetailView(Context context) {
        super(context);
        init(context);
    }

    public PhotoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflating with this as the parent attaches the layout to the view, so rootView is this
        // view itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_photo_detail, this);
        rootView.findViewById(R.id.item_chat_rl).setOnClickListener(this);

        refreshLayout = (PullToRefreshScrollView) rootView.findViewById(R.id.scrollview);
        refreshLayout.setPullToRefreshOverScrollEnabled(false);
        refreshLayout.setScrollingWhileRefreshingEnabled(true);
        refreshLayout.setOnRefreshListener(new PhotoDetailRefreshListener(this));
        scrollView = refreshLayout.getRefreshableView();
        avatarView = (CircleImageView) rootView.findViewById(R.id.item_post_user_icon);
        nameText = (TextView) rootView.findViewById(R.id.item_comment_user_name);
        contentText = (TextView) rootView.findViewById(R.id.item_circle_content);
        photoImage = (ImageView) rootView.findViewById(R.id.imageview);
        commentText = (TextView) rootView.findViewById(R.id.item_comment_content);
        likeIcon = (ImageView) rootView.findViewById(R.id.item_comment_bottom_like_drawable);
        vipIcon = (ImageView) rootView.findViewById(R.id.fragment_photo_vip);
        likeText = (TextView) rootView.findViewById(R.id.item_post_like);
        followButton = rootView.findViewById(R.id.user_follower);
        followText = (TextView) rootView.findViewById(R.id.user_follow_text);
        reportText = (TextView) rootView.findViewById(R.id.item_comment_report);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        likeLayout = rootView.findViewById(R.id.item_comment_bottom_like_layout);

        avatarView.setOnClickListener(this);
        nameText.setOnClickListener(this);

        // Liker avatars and the more button are added here at runtime by updateLikers.
        likersContainer = (LinearLayout) rootView.findViewById(R.id.root);

        photoImage.setOnClickListener(this);
        followButton.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        reportText.setOnClickListener(this);

        commentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setModel(PhotoDetailModel detailModel) {
        this.model = detailModel;

        // The view is about to show another model; cancelling keeps the old load's onResult from
        // redrawing it, since onResult returns early when cancelled.
        if (detailTask != null && detailTask.isRunning()) {
            detailTask.cancel(true);
        }

        // Clears any refresh state left by the previous model before the new one is drawn.
        refreshLayout.removeCallbacks(refreshRunnable);
        refreshLayout.onRefreshComplete();

        refreshContent();
        // No photo yet means an id-only model, which gets a delayed runnable. A photo without
        // likers triggers a silent detail load, and a fully loaded model needs no request.
        if (this.model.photo == null) {
            refreshLayout.postDelayed(refreshRunnable, 200);
        } else if (this.model.likers == null) {
            refresh(false);
        }
    }

    /**
     * With no photo the content is hidden rather than drawn with stale values from the view's
     * previous model.
     */
    private void refreshContent() {
        if (model == null || model.photo == null) {
            scrollView.setVisibility(INVISIBLE);
            return;
        }

        scrollView.setVisibility(VISIBLE);
        // The view is reused across pages, so the scroll position is reset for each model.
        scrollView.scrollTo(0, 0);
        ImageLoaderUtil.displayImage(model.photo.user.avatarTiny, avatarView);
        if (model.photo.user.vip != null) {
            nameText.setText(model.photo.user.nickname);
            vipIcon.setVisibility(VISIBLE);
            nameText.setTextColor(context.getResources().getColorStateList(R.color.item_circle_vip_name));
        } else {
            nameText.setText(model.photo.user.nickname);
            vipIcon.setVisibility(GONE);
            nameText.setTextColor(context.getResources().getColorStateList(R.color.item_circle_text));
        }
        contentText.setText(TimeUtil.formatRelativeTime(model.photo.addTime));
        // Example with a 1080 px screen, min 270: 1600×900 gives 1080×607; 400×1600 gives width
        // 1080*400/1600 = 270, 1080 high; 100×1000 gives width 108, raised to 270. Unknown sizes
        // give a 1080 square.
        int windowWidth = ToastHelper.getScreenWidth(context);
        int min = windowWidth / 4;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoImage.getLayoutParams();
        if (model.photo.image.width <= 0 || model.photo.image.height <= 0) {
            params.width = windowWidth;
            params.height = windowWidth;
        } else if (model.photo.image.height > model.photo.image.width) {
            params.height = windowWidth;
            int width = windowWidth * model.photo.image.width / model.photo.image.height;
            params.width = width >= min ? width : min;
        } else {
            params.width = windowWidth;
            int height = windowWidth * model.photo.image.height / model.photo.image.width;
            params.height = height >= min ? height : min;
        }

        photoImage.requestLayout();

        // Clears the previous model's bitmap and shows the spinner while the new image loads.
        photoImage.setImageResource(R.color.white);
        progressBar.setVisibility(VISIBLE);
        ImageLoaderUtil.displayImage(model.photo.image.url, photoImage, new PhotoDetailImageLoadListener(this));
        CharSequence text = model.photo.buildDisplayText(context);
        if (TextUtils.isEmpty(text)) {
            commentText.setVisibility(GONE);
        } else {
            commentText.setText(text);
            commentText.setVisibility(VISIBLE);
        }

        updateFollowButton();
        updateLikeButton();

        // The label matches the dialog onClick opens under the same owner check: delete for the
        // author, report for anyone else.
        User currentUser = AccountManager.getInstance(context).getUser();
        if (null != currentUser && currentUser.uid.equals(model.photo.user.uid)) {
            reportText.setText("删除");
        } else {
            reportText.setText("举报");
        }

        updateLikers();
    }

    /**
     * Requires model.photo to be non-null; refreshContent only calls it after that check.
     */
    final void updateFollowButton() {
        if (model.photo.user.following) {
            followButton.setBackgroundResource(R.drawable.ic_user_followed_bg);
            followText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_relation_follow_2, 0, 0, 0);
            followText.setTextColor(context.getResources().getColor(R.color.edit_text_hint));
        } else {
            followButton.setBackgroundResource(R.drawable.ic_user_follow_bg);
            followText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user_follow_action, 0, 0, 0);
            followText.setTextColor(context.getResources().getColorStateList(R.color.follow_text_color));
        }
    }

    final void updateLikeButton() {
        // likeCountText exists only when the more button is shown, so the count is mirrored there
        // only in that case.
        if (model.photo.likeNum > 0 && likeCountText != null) {
            likeCountText.setText(String.valueOf(model.photo.likeNum));
        }

        if (model.photo.isLike) {
            likeText.setText("已喜欢");
            likeIcon.setImageResource(R.drawable.ic_photo_liked);
        } else {
            likeText.setText("喜欢");
            likeIcon.setImageResource(R.drawable.ic_photo_like);
        }
    }

    /**
     * Rebuilds the avatar row from scratch on each call.
     */
    private void updateLikers() {
        likersContainer.removeAllViews();
        // The old more button was just removed, so its count view must no longer be updated.
        likeCountText = null;

        if (model == null || model.likers == null) {
            return;
        }

        int likesSize = model.likers.size();
        if (likesSize == 0) return;

        int screenWidth = ToastHelper.getScreenWidth(context);
        iconSize = ToastHelper.dip2px(context, 32);
        int padding = ToastHelper.dip2px(context, 14);
        iconMargin = ToastHelper.dip2px(context, 11);

        // number of slots that fit in one row; the last slot holds the "more" button unless all likers fit
        int len = (screenWidth - padding * 2 + iconMargin) / (iconSize + iconMargin);

        // Example: if dip2px gives 96, 42 and 33 on a 1080 px screen, len = (1080-84+33)/(96+33) =
        // 7. With 3 likers three icons are drawn, then the more button if likeNum exceeds 3. With
        // 10 likers six icons are drawn plus the more button. With exactly 7, all seven icons are
        // drawn.
        for (int i = 0; i < len; i++) {
            if (i < len - 1) {
                if (i < likesSize) {
                    addLikerIcon((PhotoLike) model.likers.get(i), i != 0);

                    // After the last available liker the row is complete, so the remaining slots
                    // are left empty.
                    if (i == likesSize - 1) {
                        if (model.photo.likeNum > likesSize) {
                            addMoreButton();
                        }
                        return;
                    }
                }
            } else {
                // The last slot shows an icon only when the likers exactly fill the row; otherwise
                // it holds the more button.
                if (len == likesSize) {
                    addLikerIcon((PhotoLike) model.likers.get(i), i != 0);
                } else {
                    addMoreButton();
                }
            }
        }
    }

    /**
     * All liker icons share one id so onClick can recognise them, and the tag tells which liker
     * was tapped.
     */
    private void addLikerIcon(PhotoLike liker, boolean hasMargin) {
        CircleImageView likerIcon = new CircleImageView(context);
        likerIcon.setId(R.id.item_comment_user_icon);
        likerIcon.setOnClickListener(this);
        likerIcon.setTag(liker);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(iconSize, iconSize);
        // Only the first icon has no left margin, so gaps appear only between items.
        params.leftMargin = hasMargin ? iconMargin : 0;
        likerIcon.setLayoutParams(params);

        // A default avatar is shown until the image loader replaces it.
        likerIcon.setImageResource(R.drawable.ic_avatar_default);
        ImageLoaderUtil.displayImage(liker.user.avatarTiny, likerIcon);

        likersContainer.addView(likerIcon);
    }

    /**
     * Keeps a reference to the count text so updateLikeButton can refresh it after a like toggle.
     */
    private void addMoreButton() {
        View moreLayout = LayoutInflater.from(context).inflate(R.layout.item_photo_like_more, likersContainer, false);
        moreLayout.setOnClickListener(this);

        likeCountText = (TextView) moreLayout.findViewById(R.id.item_post_comment_num);
        likeCountText.setText(String.valueOf(model.photo.likeNum));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = iconMargin;
        moreLayout.setLayoutParams(params);

        likersContainer.addView(moreLayout);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_post_user_icon:
            case R.id.item_comment_user_name:
                if (model.photo != null && model.photo.user != null) {
                    UserDetailActivity.start(context, null, model.photo.user);
                }
                break;
            case R.id.item_comment_user_icon:
                Object liker = view.getTag();
                // The tag is set in addLikerIcon; the instanceof check rejects any other tag.
                if (liker != null && liker instanceof PhotoLike) {
                    UserDetailActivity.start(context, null, ((PhotoLike) liker).user);
                }
                break;
            case R.id.item_more_level:
                if (model.photo != null && model.photo.user != null) {
                    Intent intent = new Intent(context, PhotoLikeActivity.class);
                    intent.putExtra("extra_feed_photo", model.photo);
                    context.startActivity(intent);
                }
                break;
            case R.id.item_chat_rl:
                if (model.photo != null && model.photo.user != null) {
                    ChatActivity.start(context, null, null, model.photo.user);
                }
                break;
            case R.id.item_comment_bottom_like_layout:
                // Liking, following and reporting all require a valid session and show a login
                // hint instead.
                if (!AccountManager.getInstance(context).isSessionValid()) {
                    DialogUtils.showLoginHint(context);
                    return;
                }

                toggleLike();
                break;
            case R.id.user_follower:
                if (!AccountManager.getInstance(context).isSessionValid()) {
                    DialogUtils.showLoginHint(context);
                    return;
                }

                if (model.photo != null && model.photo.user != null) {
                    // Only an unfollowed author triggers a request, with action 1; tapping when
                    // already following does nothing.
                    if (!model.photo.user.following) {
                        Analytics.onEvent(context, "click_photo_follow");
                        requestFollow(1, model.photo.user);
                    }
                }
                break;
            case R.id.imageview:
                if (model.photo != null && model.photo.image != null) {
                    ImagePagerActivity.start((Activity) context, model.photo.image);
                }
                break;
            case R.id.item_comment_report:
                if (!AccountManager.getInstance(context).isSessionValid()) {
                    DialogUtils.showLoginHint(context);
                    return;
                }
                User currentUser = AccountManager.getInstance(context).getUser();
                // Same owner test as in refreshContent, so the dialog always matches the label
                // shown.
                if (null != currentUser && currentUser.uid.equals(model.photo.user.uid)) {
                    showDeleteDialog();
                } else {
                    showReportDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showReportDialog() {
        DialogUtils.showTwoButtonHint(context,
                "确定", "取消",
                "举报照片", "确定举报该照片？",
                new PhotoDetailLoginCallback(this));
    }

    private void showDeleteDialog() {
        DialogUtils.showTwoButtonHint(
                context,
                "确定",
                "取消",
                "删除照片",
                "确定删除该照片？",
                new PhotoDetailLoginRetryCallback(this)
        );
    }

    /**
     * A load already in flight is reused rather than restarted. showToast is passed to the task to
     * control its toast and message display.
     */
    final void refresh(boolean showToast) {
        if (detailTask == null || !detailTask.isRunning()) {
            detailTask = new DetailLoadTask(context, model.photoId, showToast);
            detailTask.execute();
        }
    }

    /**
     * Updates the model and button before the request is sent, so the change shows immediately;
     * the response goes to PhotoDetailLikeCallback.
     */
    private void toggleLike() {
        if (model.photo == null || model.photo.user == null) return;

        // Taps during a pending like request are ignored, so the count cannot drift by queued
        // toggles.
        if (likeTask != null && likeTask.isRunning()) return;

        int action = 1;
        HashMap<String, String> map = new HashMap<String, String>(2);
        // Action 2 removes an existing like and action 1 adds one; likeNum moves by one in the
        // matching direction.
        if (model.photo.isLike) {
            model.photo.likeNum--;
            action = 2;
            map.put("action", "取消");
        } else {
            model.photo.likeNum++;
            map.put("action", "点赞");
        }
        map.put("view", "详情");
        Analytics.onEvent(context, "click_photo_like", map);
        model.photo.isLike = !model.photo.isLike;
        updateLikeButton();
        UiUtil.playLikeAnimation(likeIcon);

        likeTask = new QuestionLoadTask(context, model.photo.id, action);
        likeTask.setCallback(new PhotoDetailLikeCallback(this));
        likeTask.execute();
    }

    private void requestFollow(int action, User user) {
        if (followTask == null || !followTask.isRunning()) {
            followTask = new FollowUserTask(context, action, user.uid);
            followTask.setCallback(new PhotoDetailFavoriteCallback(this, user));
            followTask.execute();
        }
    }

    /**
     * Type 2 makes LikesLoadTask send the report request.
     */
    final void loadLikes() {
        if (likesTask == null || !likesTask.isRunning()) {
            likesTask = new LikesLoadTask(context, 2);
            likesTask.setCallback(new PhotoDetailReportCallback(this));
            likesTask.execute();
        }
    }

    /**
     * Type 1 makes LikesLoadTask send the delete request.
     */
    final void loadLikers() {
        if (likersTask == null || !likersTask.isRunning()) {
            likersTask = new LikesLoadTask(context, 1);
            likersTask.setCallback(new PhotoDetailDeleteCallback(this));
            likersTask.execute();
        }
    }

    /**
     * Loads the photo and its likes and stores them in the model captured at construction, not in
     * whatever model the view holds when the response arrives.
     */
    private class DetailLoadTask extends BaseApiTask {

        private long photoId;
        // The model this load was started for; setModel may bind the view to another meanwhile.
        private final PhotoDetailModel detailModel = model;

        /**
         * The flag turns both the task's toast and its message display on or off.
         */
        public DetailLoadTask(Context context, long photoId, boolean success) {
            super(context);
            setShowToast(success);
            setShowMessage(success);
            this.photoId = photoId;
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            // setModel cancels a running load when the view is rebound, and this check stops a
            // stale result from touching the new content.
            if (isCancelled()) return;

            refreshLayout.onRefreshComplete();
            // Type 0 is success and type 1 is the failure result from fetchData's catch path.
            if (result.type == 0) {
                refreshContent();
                updateLikers();
            } else if (result.type == 1) {
                ToastHelper.showToast(context, "请求失败");
            }
        }

        @Override
        protected ApiResult fetchData() {
            PhotoApi api = new PhotoApi(context);
            try {
                JSONObject json = api.getPhoto(String.valueOf(photoId)).execute();
                // A null result from parseResponse is treated as success, and the payload is
                // parsed; a non-null result is passed through unchanged.
                ApiResult result = super.parseResponse(json);
                if (result == null) {
                    JSONObject data = json.getJSONObject("data");
                    detailModel.photo = new FeedPhoto(data.getJSONObject("photo"));
                    JSONArray jsonArray = data.getJSONArray("likes");
                    int len = jsonArray.length();
                    List<PhotoLike> likes = new ArrayList<PhotoLike>(len);
                    for (int i = 0; i < len; i++) {
                        likes.add(new PhotoLike(jsonArray.getJSONObject(i)));
                    }
                    detailModel.likers = likes;
                    // The likers list is both stored in the model and carried in the result.
                    result = ApiResult.of(0, null, likes);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the request or JSON parsing throws.
            return ApiResult.of(1);
        }
    }

    /**
     * Despite its name, it sends a delete request for type 1 and a report request otherwise, both
     * for the bound model's photoId. A progress dialog is shown for the duration.
     */
    private class LikesLoadTask extends BaseApiTask {

        private int likesType;

        public LikesLoadTask(Context context, int type) {
            super(context);
            setShowMessage(true);
            likesType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PhotoDetailView.this.showProgress();
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);

            // Dismissal happens for every result, success or failure.
            DialogUtils.dismissDialog(progressDialog);
        }

        @Override
        protected ApiResult fetchData() {
            PhotoApi api = new PhotoApi(context);
            try {
                JSONObject json;
                if (likesType == 1) {
                    json = api.deletePhoto(String.valueOf(model.photoId)).execute();
                } else {
                    json = api.reportPhoto(String.valueOf(model.photoId)).execute();
                }
                ApiResult result = parseResponse(json);
                // As in DetailLoadTask, null from parseResponse means success, which becomes type
                // 0.
                if (result == null) {
                    result = ApiResult.of(0);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ApiResult.of(1);
        }
    }

    /**
     * The dialog is built once and reused for later requests.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.http_requesting));
        }
        DialogUtils.showDialog(progressDialog);
    }

    /**
     * photoId is always set. photo and likers stay null until provided by the Intent or a detail
     * load; a null likers list is what setModel checks to decide on a silent refresh.
     */
    static class PhotoDetailModel {
        public long photoId;
        public FeedPhoto photo;
        public List likers;
    }
}
