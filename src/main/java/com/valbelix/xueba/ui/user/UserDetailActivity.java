/*
 * Shows a user's profile page, including counts, badges, a remark and preview sections for photos,
 * forums, posts, questions and answers, plus follow, chat, report, blacklist and remark actions.
 * onCreate reads the user id, and sometimes a parceled User, from the intent. It binds whatever
 * User it already has, then starts UserLoadTask, which rewrites the user and list fields and
 * rebinds everything through bindUserInfo. Preview sections are ViewStubs inflated the first time
 * their list has data. Theme bindings are rebuilt after each successful load so that they cover
 * the sections inflated so far.
 */
package com.valbelix.xueba.ui.user;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.task.RecordFetchTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.chat.ChatActivity;
import com.valbelix.xueba.ui.photo.PhotoDetailActivity;
import com.valbelix.xueba.ui.photo.PhotoFeedUserActivity;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.view.MyScrollView;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.UserItemPostView;
import com.valbelix.xueba.view.UserItemView;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailActivity extends BaseBrightnessActivity implements View.OnClickListener, MyScrollView.ScrollListener {

	/**
	 * Launches this screen only when the current account session is valid; otherwise it shows the
	 * login hint instead. The user argument may be null, and then the screen works from the id
	 * alone until the load finishes.
	 */
	public static void start(Context context, String userId, User user){
		if(!AccountManager.getInstance(context).isSessionValid()){
			DialogUtils.showLoginHint(context);
		}else{
			Intent intent = new Intent(context, UserDetailActivity.class);
			intent.putExtra("extra_uid", userId);
			intent.putExtra("extra_user", user);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Set by parseIntent; onCreate finishes the activity when it is empty, so every later method
	 * can rely on it being non-empty.
	 */
	String userId;
	/**
	 * Null until either the intent supplies a parceled User or UserLoadTask replaces it; most
	 * binding and click paths check for null first.
	 */
	User user;
	
	/**
	 * Filled by UserLoadTask from the "posts" array; only the first element is shown. Each preview
	 * list below pairs with a ViewStub and an inflated view field, and a non-null view field marks
	 * that its stub has already been inflated.
	 */
	private List posts = null;
	private ViewStub postStub;
	private UserItemPostView postView;
	
	private List questions = null;
	private ViewStub questionStub;
	private UserItemView questionView;
	
	private List answers = null;
	private ViewStub answerStub;
	private UserItemView answerView;
	
	private List forums = null;
	/**
	 * Root returned by inflating forumStub; it stays null until the first non-empty forum list
	 * arrives, and setupThemeAttrs tests it to decide whether to theme the section.
	 */
	private View forumSection = null;
	private ViewStub forumStub;
	private View forumLayout;
	private TextView forumTitle;
	private LinearLayout forumContainer;
	
	/**
	 * Kept as an ArrayList because the whole list is passed as a parcelable array extra when a
	 * thumbnail is tapped.
	 */
	private ArrayList photos = null;
	private ViewStub photoStub;
	private View photoLayout;
	private TextView photoTitle;
	private LinearLayout photoContainer;
	private View photoSection;
	
	TitleView titleView;
	private TextView titleText;
	private ImageView titleIcon;
	private ImageView titleRight;
	private MyScrollView scrollView;
	
	ImageView bgImageView;
	private CircleImageView avatarView;
	private TextView tvFollower;
	private TextView tvFriend;
	private RelativeLayout followButton;
	private RelativeLayout chatButton;
	private TextView tvXuebaId;
	private TextView tvFollowText;
	private ImageView ivSex;
	private ImageView ivVip;
	private ImageView ivActivityVip;
	private TextView tvLevel;
	private TextView tvSchool;
	private TextView tvSignature;
	private TextView tvAdoptCount;
	private TextView tvStudyTime;
	private TextView tvDays;
	private TextView tvElite;
	private ImageView ivHeadwear;
	private LinearLayout llElite;
	private RelativeLayout rlBg;
	private TextView tvRemark;
	private View vRemarkDivider;
	private LinearLayout llRemark;
	
	/**
	 * Each action keeps its last task so that a new one starts only when none exists or the
	 * previous one has stopped running, and repeated taps during a request are ignored.
	 */
	private BaseApiTask followTask;
	private BaseApiTask blacklistTask;
	private BaseApiTask statusTask;
	private BaseApiTask userTask;
	private RemarkSaveTask remarkTask;
	
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	
	/**
	 * Tracks which side of scrollThreshold the title bar was last animated to, so a fade runs only
	 * when the scroll position crosses the threshold.
	 */
	private boolean isTitleShown = false;
	/**
	 * Negative until the first scroll event, when it is computed from 108 dp; at a 3x density that
	 * is about 324 px.
	 */
	private int scrollThreshold = -1;
	
	private com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener imageLoadListener = new BlurAvatarLoadListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		parseIntent();
		// A deep link without a uid parameter, or an intent carrying neither a user nor an id,
		// ends here before any view is inflated.
		if(TextUtils.isEmpty(userId)){
			finish();
			return;
		}
		else if(!AccountManager.getInstance(UserDetailActivity.this).isSessionValid()){
			finish();
			return;
		} else {
			// The theme is applied before initViews calls setContentView so that the inflated
			// layout resolves its attributes against it.
			setTheme(ThemeManager.getInstance(this).getThemeResId());
			initViews();
		}
		// With a parceled User the page fills in at once from cached data; without one
		// bindUserInfo returns immediately and the page waits for loadUser.
		bindUserInfo();
		loadUser();
	}
	
	private void parseIntent() {
		Intent intent = getIntent();
		// Deep-link launches carry only a uid query parameter and leave user null. In-app launches
		// prefer the parceled User's uid over the plain id extra.
		if("valbelix".equals(intent.getScheme())){
			Uri uri = intent.getData();
			if(uri != null){
				String str_uid = uri.getQueryParameter("uid");
				if(str_uid != null){
					userId = str_uid;
				}
			}
		} else {
			user = intent.getParcelableExtra("extra_user");
			if(user == null){
				userId = intent.getStringExtra("extra_uid");
			}else{
				userId = user.uid;
			}
		}
	}

	private void initViews(){
		setContentView(R.layout.activity_user);

		titleView = (TitleView)findViewById(R.id.title);
		titleText = (TextView)findViewById(R.id.title_txt);
		titleIcon = (ImageView)findViewById(R.id.title_icon);
		titleRight = (ImageView)findViewById(R.id.title_right);
		scrollView = (MyScrollView)findViewById(R.id.scrollview);
		bgImageView = (ImageView)findViewById(R.id.bg_image_view);
		avatarView = (CircleImageView)findViewById(R.id.imageview);
		tvFriend = (TextView)findViewById(R.id.user_friend);
		tvFollower = (TextView)findViewById(R.id.user_follower);
		followButton = (RelativeLayout)findViewById(R.id.user_action_follow);
		chatButton = (RelativeLayout)findViewById(R.id.user_action_chat);
		tvFollowText = (TextView)findViewById(R.id.user_follow_text);
		tvXuebaId = (TextView)findViewById(R.id.user_xueba_id);
		ivSex = (ImageView)findViewById(R.id.user_sex);
		ivVip = (ImageView)findViewById(R.id.user_vip);
		ivActivityVip = (ImageView)findViewById(R.id.activity_user_vip);
		tvLevel = (TextView)findViewById(R.id.user_level);
		tvSchool = (TextView)findViewById(R.id.user_school);
		tvSignature = (TextView)findViewById(R.id.user_signature);
		tvAdoptCount = (TextView)findViewById(R.id.user_adopt_count);
		tvStudyTime = (TextView)findViewById(R.id.user_study_time);
		
		photoStub = (ViewStub)findViewById(R.id.user_photo);
		forumStub = (ViewStub)findViewById(R.id.user_forum);
		postStub = (ViewStub)findViewById(R.id.user_post);
		questionStub = (ViewStub)findViewById(R.id.user_question);
		answerStub = (ViewStub)findViewById(R.id.user_answer);
		llRemark = (LinearLayout)findViewById(R.id.ll_remark);
		tvRemark = (TextView)findViewById(R.id.tv_remark);
		vRemarkDivider = findViewById(R.id.v_remark);
		ivHeadwear = (ImageView)findViewById(R.id.iv_headwear);
		llElite = (LinearLayout)findViewById(R.id.rl_user_elite);
		rlBg = (RelativeLayout)findViewById(R.id.rl_user_bg);
		tvDays = (TextView)findViewById(R.id.user_days);
		tvElite = (TextView)findViewById(R.id.tv_user_elite);
		
		// Tapping the row that holds the user number copies it to the clipboard; see onClick.
		findViewById(R.id.user_item_xueba_id).setOnClickListener(this);
		avatarView.setOnClickListener(this);
		tvFriend.setOnClickListener(this);
		tvFollower.setOnClickListener(this);
		followButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
		titleIcon.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		scrollView.setOnScrollListener(this);
		titleRight.setOnClickListener(this);
		titleView.setOnRightClickListener(this);
		llRemark.setOnClickListener(this);
		User selfUser = AccountManager.getInstance(this).getUser();
		// On the signed-in user's own profile, both right-side title buttons are hidden, so the
		// report/blacklist menu cannot be opened for oneself.
		if(selfUser!=null&&selfUser.uid.equals(userId)){
			titleView.rightButton.setVisibility(View.GONE);
			titleRight.setVisibility(View.GONE);
			
		}else{
			titleView.rightButton.setVisibility(View.VISIBLE);
			titleRight.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows up to five forum icons, each 44 dp square with a 16 dp right margin, under a title
	 * carrying user.forumNum. It hides the section when the list is null or empty and does nothing
	 * if the section was never inflated. It reads user, so it must run after user is set.
	 */
	public void showForums(){
		if(forums!=null && forums.size()>0){
			if(forumSection==null){
				// The forum section reuses the same layout as the photo section, which is why it
				// looks up the user_photo ids.
				forumSection = forumStub.inflate();
				
				forumTitle = (TextView)forumSection.findViewById(R.id.user_photo_title);
				forumLayout = forumSection.findViewById(R.id.user_photo_layout);
				forumContainer = (LinearLayout)forumSection.findViewById(R.id.user_photo_linear);
				forumLayout.setOnClickListener(this);
			}
			
			// The section header's tag holds a Forum, and onClick uses the tag's type to tell this
			// header apart from the photo header that shares its view id.
			forumLayout.setTag(forums.get(0));
			forumSection.setVisibility(View.VISIBLE);
			forumTitle.setText(String.format("圈子(%d)", user.forumNum));
			
			// Old icons are cleared first, since this runs again after every load and the icons
			// would otherwise pile up.
			forumContainer.removeAllViews();
			
			int imageSize = ToastHelper.dip2px(this, 44.0F);
			int marginSize = ToastHelper.dip2px(this, 16.0F);
			int size = 5;
			Forum forum;
			CircleImageView imageView;
			LinearLayout.LayoutParams params;
			for(int i=0; i<size && i<forums.size(); i++){
				forum = (Forum)forums.get(i);
				imageView = new CircleImageView(this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Every forum icon shares this id so that onClick can route them together; the tag
				// carries the Forum to open.
				imageView.setId(R.id.imageView1);
				params = new LinearLayout.LayoutParams(imageSize, imageSize);
				params.rightMargin = marginSize;
				imageView.setTag(forum);
				imageView.setOnClickListener(this);
				imageView.setLayoutParams(params);
				ImageLoaderUtil.displayImage(forum.pic, imageView);
				forumContainer.addView(imageView);
			}
		}else{
			if(forumSection!=null){
				forumSection.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the first four photo thumbnails in one row, sized to fill the screen width, under a
	 * title with user.photoNum. Its show/hide rules match showForums.
	 */
	public void showPhotos(){
		if(photos!=null && photos.size()>0){
			if(photoSection==null){
				photoSection = photoStub.inflate();
				
				photoTitle = (TextView)photoSection.findViewById(R.id.user_photo_title);
				photoLayout = photoSection.findViewById(R.id.user_photo_layout);
				photoContainer = (LinearLayout)photoSection.findViewById(R.id.user_photo_linear);
				photoLayout.setOnClickListener(this);
			}
			
			photoSection.setVisibility(View.VISIBLE);
			photoTitle.setText(String.format("相册(%d)", user.photoNum));
			photoLayout.setTag(photos.get(0));
			photoContainer.removeAllViews();
			
			int marginSize = ToastHelper.dip2px(this, 4.0F);
			// Width minus the horizontal padding on both sides and three gaps, split four ways.
			// For example, a 1080 px screen with 48 px padding and a 12 px margin gives (1080 - 96
			// - 36) / 4 = 237 px.
			int imageSize = (ToastHelper.getScreenWidth(this) - getResources().getDimensionPixelOffset(R.dimen.item_circle_padding_left) * 2 - marginSize * 3) / 4;
			int size = 4;
			FeedPhoto photo;
			ImageView imageView;
			LinearLayout.LayoutParams params;
			
			for(int i=0; i<size && i<photos.size(); i++){
				photo = (FeedPhoto)photos.get(i);
				imageView = new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setId(R.id.imageView2);
				params = new LinearLayout.LayoutParams(imageSize, imageSize);
				params.rightMargin = marginSize;
				// The tag is the thumbnail's index into photos, which onClick passes to the photo
				// viewer as the starting position.
				imageView.setTag(i);
				imageView.setOnClickListener(this);
				imageView.setLayoutParams(params);
				ImageLoaderUtil.displayImage(photo.image.thumbUrl, imageView);
				photoContainer.addView(imageView);
			}
		}else{
			if(photoSection!=null){
				photoSection.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds only the newest post, together with the user's total post count; the stub is inflated
	 * on the first non-empty list and hidden on later empty ones.
	 */
	public void showPosts(){
		if(posts!=null && posts.size()>0){
			if(postView==null){
				postView = (UserItemPostView)postStub.inflate();
				
			}
			
			postView.setVisibility(View.VISIBLE);
			postView.bindPost(user, (Post)posts.get(0), user.postNum);
		}else{
			if(postView!=null){
				postView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds up to two questions, passing null for the second slot when only one exists, along with
	 * user.questionNum as the total.
	 */
	public void showQuestions(){
		if(questions!=null && questions.size()>0){
			if(questionView==null){
				questionView = (UserItemView)questionStub.inflate();
			}
			questionView.setVisibility(View.VISIBLE);
			questionView.bindUser(user, 2);
			if(questions.size()>1){
				questionView.bindQuestions((Question)questions.get(0), (Question)questions.get(1), user.questionNum);
			}else{
				questionView.bindQuestions((Question)questions.get(0), null, user.questionNum);
			}
		} else {
			if(questionView!=null){
				questionView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same as showQuestions but for answers, with user.answerNum as the total.
	 */
	public void showAnswers(){
		if(answers!=null && answers.size()>0){
			if(answerView==null){
				answerView = (UserItemView)answerStub.inflate();
			}
			answerView.setVisibility(View.VISIBLE);
			answerView.bindUser(user, 3);
			if(answers.size()>1){
				answerView.bindAnswers((Question)answers.get(0), (Question)answers.get(1), user.answerNum);
			} else{
				answerView.bindAnswers((Question)answers.get(0), null, user.answerNum);
			}
		} else {
			if(answerView!=null){
				answerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts a fresh load unless one is already running, so overlapping refreshes are not issued.
	 */
	private void loadUser(){
		if(userTask==null || !userTask.isRunning()){
			userTask = new UserLoadTask(this, userId);
			userTask.start(new Void[]{});
		}
	}
	
	/**
	 * 更新用户基本信息
	 */
	final void bindUserInfo(){
		if(user==null){
			return;
		}
	
		// The nickname is set both on the fading title bar and on the title text.
		titleView.setTitle(user.nickname);
		titleText.setText(user.nickname);
		// Falls back to the tiny avatar URL when the full one is empty; the listener also receives
		// the loaded bitmap.
		ImageLoaderUtil.displayImage(TextUtils.isEmpty(user.avatar)?user.avatarTiny:user.avatar, this.avatarView, imageLoadListener);
		bindFollowButton();

		// The label is the registration day count followed by the character for days.
		tvDays.setText(String.valueOf(user.registerDays) + "天");

		if(TextUtils.isEmpty(user.signature)){
			tvSignature.setText(R.string.user_signature_empty);
		}else{
			tvSignature.setText(user.signature);
		}
		// Colour is chosen from the raw signature, not from the displayed text, so the
		// empty-signature placeholder gets the muted colour.
		setContentTextColor(tvSignature, user.signature);
		
		tvFriend.setText("关注 " + StringUtils.formatCount(user.friendNum));
		tvFollower.setText("粉丝 " + StringUtils.formatCount(user.followerNum));
		tvXuebaId.setText(String.valueOf(user.userId));
		// Sex code 1 and code 2 select the two icons; any other value hides the icon.
		if(user.sex == 1){
			ivSex.setVisibility(View.VISIBLE);
			ivSex.setImageResource(R.drawable.ic_user_sex_boy);
		}else if(user.sex == 2){
			ivSex.setVisibility(View.VISIBLE);
			ivSex.setImageResource(R.drawable.ic_user_sex_girl);
		}else{
			ivSex.setVisibility(View.GONE);
		}
		if(user.exp == null){
			tvLevel.setVisibility(View.GONE);
		}else{
			tvLevel.setText("Lv."+user.exp.level);
			tvLevel.setVisibility(View.VISIBLE);
		}
		if(user.vip==null){
			ivVip.setVisibility(View.GONE);
			ivActivityVip.setVisibility(View.GONE);
		}else{
			ivVip.setImageResource(R.drawable.ic_post_vip);
			ivVip.setVisibility(View.VISIBLE);
			ivActivityVip.setImageResource(R.drawable.ic_user_vip);
			ivActivityVip.setVisibility(View.VISIBLE);
		}
		// Joins school and grade with a space, e.g. school "A" and grade "B" give "A B". A school
		// alone keeps a trailing space, and when both are empty the placeholder string is used
		// instead.
		StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(user.school)){
			builder.append(user.school).append(" ");
		}
		if(!TextUtils.isEmpty(user.grade)){
			builder.append(user.grade);
		}
		
		if(builder.length()>0){
			tvSchool.setText(builder.toString());
		}else{
			tvSchool.setText(R.string.user_school_empty);
		}
		setContentTextColor(tvSchool, builder.toString());
		// The remark row and its divider appear only while the signed-in user follows this user.
		if(user.following){
			tvRemark.setText(user.remark);
			llRemark.setVisibility(View.VISIBLE);
			vRemarkDivider.setVisibility(View.VISIBLE);
		}else{
			llRemark.setVisibility(View.GONE);
			vRemarkDivider.setVisibility(View.GONE);
		}
		if(user.headwear!=null){
			ImageLoaderUtil.displayImage(user.headwear.picUrl, ivHeadwear);
			ivHeadwear.setVisibility(View.VISIBLE);
		}else{
			ivHeadwear.setVisibility(View.GONE);
		}
		// Elite users get the elite badge row and a taller header, 190 dp instead of 164 dp; the
		// layout is requested again so the new height applies.
		if(user.elite){
			llElite.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(user.eliteDescription)) tvElite.setText(user.eliteDescription);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlBg.getLayoutParams();
			params.height = ToastHelper.dip2px(this, 190.0F);
			rlBg.requestLayout();
		}else{
			llElite.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlBg.getLayoutParams();
			params.height = ToastHelper.dip2px(this, 164.0F);
			rlBg.requestLayout();
		}
		setContentTextColor(tvRemark, user.remark);
		// The preview sections are refreshed after the header fields, and each reads user's
		// counters.
		showPhotos();
		showForums();
		showPosts();
		showQuestions();
		showAnswers();
		// Shows adopted over total answers, e.g. 3 adopted of 10 answers gives "3/10 道"; with no
		// answers a no-record text is shown instead.
		if(user.answerNum<=0){
			tvAdoptCount.setText("没有记录");
		}else{
			tvAdoptCount.setText(user.adoptedNum + "/" + user.answerNum + " 道");
		}
		// Study times below 60 show the no-record text; from 60 upward the value is formatted by
		// TimeUtil.
		if(user.studyTime<60){
			tvStudyTime.setText("没有记录");
		}else{
			tvStudyTime.setText(TimeUtil.formatMinutesColon(user.studyTime));
		}
	}
	
	/**
	 * Picks one of three button states from user.following and user.followMe: not following,
	 * following one way, or mutual. Each state sets the background, text colour, label and left
	 * icon together.
	 */
	final void bindFollowButton(){
		if(user==null){
			return;
		}
		if(user.following){
			followButton.setBackgroundResource(R.drawable.ic_btn_followed);
			tvFollowText.setTextColor(getResources().getColor(R.color.item_right_txt_color));
			if(user.followMe){
				tvFollowText.setText(R.string.user_xueba_follow_3);
				tvFollowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_relation_follow_3, 0, 0, 0);
			}else{
				tvFollowText.setText(R.string.user_xueba_follow_2);
				tvFollowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_relation_follow_2, 0, 0, 0);
			}
		}else{
			followButton.setBackgroundResource(R.drawable.ic_btn_follow);
			tvFollowText.setTextColor(getResources().getColor(R.color.white));
			tvFollowText.setText(R.string.user_xueba_follow_1);
			tvFollowText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_relation_follow_1, 0, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		// Several ids here belong to dynamically created or stub-inflated views, so the ids alone
		// are not always enough and some cases look at the view's tag as well.
		switch (v.getId()) {
		case R.id.user_item_xueba_id:
			if(user!=null){
				TextInputHelper.copyToClipboard(this, String.valueOf(user.userId), false);
				ToastHelper.showToast(this, "学霸号已复制到剪贴板");
			}
			break;
		case R.id.title_icon:
			finish();
			break;
		case R.id.title_right:
			// 举报
			if(user!=null){
				showMoreMenu();
			}
			break;
		case R.id.user_action_chat:
			// Chat opens even when user is still null; the id alone is passed along with it.
			ChatActivity.start(this, null, userId, user);
			break;
		case R.id.user_action_follow:
			if(user!=null){
				// Unfollowing asks for confirmation through a dialog action object, while
				// following starts at once with action type 1.
				if(user.following){
					// 已关注时先确认是否取消关注
					DialogUtils.showTwoButtonHint(this, getString(R.string.btn_ok), getString(R.string.btn_cancel), user.nickname, getString(R.string.user_unfollow_hint), new UserDetailRefreshAction(this));
				}else{
					requestFollow(1);
				}
			}
			break;
		case R.id.imageview:
			if(user!=null){
				// Builds an Image from the two avatar URLs so the pager can show the thumbnail
				// first and then the full image.
				Image image = new Image();
				image.thumbUrl = user.avatarTiny;
				image.url = user.avatar;
				ImagePagerActivity.start(this, image);
			}
			break;
		case R.id.user_photo_layout:
			// The photo and forum headers share this id, and the runtime type of the tag decides
			// which list screen opens; a view whose tag is neither type does nothing.
			Object object = v.getTag();
			if(object!=null && user!=null){
				if(object instanceof FeedPhoto){
					// 跳转至用户相册
					Intent intent = new Intent(this, PhotoFeedUserActivity.class);
					intent.putExtra("extra_user", user);
					startActivity(intent);
				}else if(object instanceof Forum){
					// 跳转至用户圈子
					Intent intent = new Intent(this, UserForumActivity.class);
					intent.putExtra("extra_user", user);
					startActivity(intent);
				}
			}
			break;
		case R.id.imageView2:
			Object indexTag = v.getTag();
			// The full photos list is sent with the tapped index, so the detail screen can page
			// through every loaded photo.
			if(indexTag!=null && indexTag instanceof Integer && photos!=null){
				Intent intent = new Intent(this, PhotoDetailActivity.class);
				intent.putParcelableArrayListExtra("extra_feed_photos", photos);
				intent.putExtra("extra_photo_index", (Integer)indexTag);
				startActivity(intent);
			}
			break;
		case R.id.imageView1:
			Object forumTag = v.getTag();
			if(forumTag!=null && forumTag instanceof Forum){
				UiUtil.openForumList(this, 0, (Forum)forumTag, "个人页面");
			}
			break;
		case R.id.ll_remark:
			// Opens a one-line text editor limited to 10 characters, pre-filled with the current
			// remark when one exists; the edited text comes back through onActivityResult with
			// request code 0.
			Intent intent = new Intent(UserDetailActivity.this, TextInputActivity.class);
			intent.putExtra("extra_text_content_null", true);
			intent.putExtra("extra_title", "备注名");
			intent.putExtra("extra_text_content_length", 10);
			intent.putExtra("extra_line_number", 1);
			intent.putExtra("extra_text_hint", "填写备注名");
			intent.putExtra("extra_can_delete", false);
			if(user.remark!=null) intent.putExtra("extra_text_content", user.remark);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, the remark editor, is handled here; a cancelled edit starts no
		// task.
		if(requestCode==0 && resultCode==RESULT_OK){
			String remark = data.getStringExtra("extra_result_text");
			remarkTask = new RemarkSaveTask(this, userId, remark);
			remarkTask.start(new Void[]{});
		}
	}

	/**
	 * 设置备注任务
	 */
	class RemarkSaveTask extends BaseApiTask{

		/**
		 * The uid and remark are captured at construction, so onResult stores exactly the text
		 * that was sent.
		 */
		private String uid;
		private String remark;
		
		public RemarkSaveTask(Context context, String uid, String remark) {
			super(context);
			this.uid = uid;
			this.remark = remark;
		}

		@Override
		protected ApiResult doRequest() {
			ApiResult result = null;
			UserApi userApi = new UserApi(context);
			try {
				HttpResponse httpResponse = userApi.setRemark(uid, remark);
				JSONObject jsonObject = httpResponse.getJSONObject();
				result = parseResponse(jsonObject);
				if(result==null){
					result = ApiResult.of(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = ApiResult.of(1);
			}
			return result;
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			// On success both the model and the label are updated, so a later bindUserInfo keeps
			// showing the new remark.
			if(result.type==0){
				user.remark = this.remark;
				tvRemark.setText(this.remark);
			}else if(result.type==1){
				ToastHelper.showToast(context, "修改失败");
			}
		}
	}
	
	/**
	 * 举报任务
	 */
	class UserStatusTask extends BaseApiTask{
		
		public UserStatusTask(Context context) {
			super(context);
			// Enables the base task's message display for this request.
			setShowMessage(true);
		}

		@Override
		protected ApiResult doRequest() {
			ApiResult result = null;
			UserApi userApi = new UserApi(context);
			try {
				// Reports the activity's current userId, read through the outer instance rather
				// than from a constructor argument.
				HttpResponse httpResponse = userApi.reportUser(userId);
				JSONObject jsonObject = httpResponse.getJSONObject();
				result = parseResponse(jsonObject);
				if(result==null){
					result = ApiResult.of(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = ApiResult.of(1);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared progress dialog is shown before the request and dismissed in onResult,
			// whatever the result type.
			UserDetailActivity.this.showProgress();
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			DialogUtils.dismissDialog(progressDialog);
		}
	}

	/**
	 * Loads the full profile and its preview lists. The task writes straight into the activity's
	 * user and list fields, and onResult then binds from those fields.
	 */
	class UserLoadTask extends BaseApiTask{
		
		private String uid;

		public UserLoadTask(Context context, String uid) {
			super(context);
			this.uid = uid;
			// Enables the base task's message display for this load.
			setShowMessage(true);
		}

		@Override
		protected ApiResult doRequest() {
			return fetchUserData();
		}
		
		protected ApiResult fetchUserData(){
			ApiResult result = null;
			// Returns type 2 without any request when there is no network. onResult neither binds
			// nor shows a toast for type 2.
			if(!NetworkUtils.isNetworkAvailable(context)){
				result = ApiResult.of(2);
			}else{
				try{
					HttpResponse httpResponse = new UserApi(context).getUserDetail(uid);
					if(httpResponse==null){
						result = ApiResult.of(1);
					}else{
						JSONObject jsonObject = httpResponse.getJSONObject();
						// A non-null parse result is returned as-is; only a null result goes on to
						// read the "data" object.
						result = parseResponse(jsonObject);
						if(result==null){
							jsonObject = jsonObject.getJSONObject("data");
							// Replaces any parceled User with the server copy, so the fields bound
							// afterwards reflect the server's data.
							user = new User(jsonObject.getJSONObject("user"));
							JSONArray jsonArray = jsonObject.optJSONArray("photos");
							// Each list is cleared and refilled only when its array is present and
							// non-empty, so an absent or empty array leaves the previous contents
							// in place. Null array entries are skipped.
							if(jsonArray!=null && jsonArray.length()>0){
								FeedPhoto photo;
								int size = jsonArray.length();
								JSONObject jsonObject2;
								if(photos==null){
									photos = new ArrayList();
								}
								photos.clear();
								for(int i=0; i<size; i++){
									jsonObject2 = jsonArray.optJSONObject(i);
									if(jsonObject2!=null){
										photo = new FeedPhoto(jsonObject2);
										photos.add(photo);
									}
								}
							}
							jsonArray = jsonObject.optJSONArray("forums");
							if(jsonArray!=null && jsonArray.length()>0){
								Forum forum;
								int size = jsonArray.length();
								JSONObject jsonObject2;
								if(forums==null){
									forums = new ArrayList(size);
								}
								forums.clear();
								for(int i=0; i<size; i++){
									jsonObject2 = jsonArray.optJSONObject(i);
									if(jsonObject2!=null){
										forum = new Forum(jsonObject2, 0, null, 0);
										forums.add(forum);
									}
								}
							}
							jsonArray = jsonObject.optJSONArray("posts");
							if(jsonArray!=null && jsonArray.length()>0){
								Post post;
								int size = jsonArray.length();
								JSONObject jsonObject2;
								if(posts==null){
									posts = new ArrayList(size);
								}
								posts.clear();
								for(int i=0; i<size; i++){
									jsonObject2 = jsonArray.optJSONObject(i);
									if(jsonObject2!=null){
										post = new Post(jsonObject2, 1, 1);
										posts.add(post);
									}
								}
							}
							jsonArray = jsonObject.optJSONArray("questions");
							if(jsonArray!=null && jsonArray.length()>0){
								Question question;
								int size = jsonArray.length();
								JSONObject jsonObject2;
								if(questions==null){
									questions = new ArrayList(size);
								}
								questions.clear();
								for(int i=0; i<size; i++){
									jsonObject2 = jsonArray.optJSONObject(i);
									if(jsonObject2!=null){
										question = new Question(jsonObject2, 0);
										questions.add(question);
									}
								}
							}
							jsonArray = jsonObject.optJSONArray("answers");
							if(jsonArray!=null && jsonArray.length()>0){
								Question question;
								int size = jsonArray.length();
								JSONObject jsonObject2;
								if(answers==null){
									answers = new ArrayList(size);
								}
								answers.clear();
								for(int i=0; i<size; i++){
									jsonObject2 = jsonArray.optJSONObject(i);
									if(jsonObject2!=null){
										question = new Question(jsonObject2, 0);
										answers.add(question);
									}
								}
							}
							// The user is also placed in the result, although onResult here reads
							// the fields instead.
							result = ApiResult.of(0, null, user);
						}
					}
				}catch(Exception e){
					result = ApiResult.of(1);
				}
			
			}
			return result;
		}
		
		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			if(result.type==0){
				// bindUserInfo runs first so that the stubs are inflated before setupThemeAttrs
				// checks which sections exist.
				bindUserInfo();
				setupThemeAttrs();
			}else if(result.type==1){
				ToastHelper.showToast(context, R.string.http_request_failed);
			}
		}
	}

	/**
	 * Rebuilds themeApplier from the fixed page views, plus a binder for each preview section that
	 * has been inflated. Sections inflated after a later load are picked up the next time this
	 * runs.
	 */
	private void setupThemeAttrs(){
		ThemeBuilder builder = new ThemeBuilder(this);
		builder.backgroundColor(R.id.title, R.attr.title_background_color)
			.backgroundColor(R.id.ll_item1, R.attr.item_background_drawable)
			.backgroundColor(R.id.scrollview, R.attr.page_background_color)
			.backgroundDrawable(R.id.ll_item2, R.attr.item_background_drawable)
			.backgroundDrawable(R.id.ll_remark, R.attr.item_background_color)
			.backgroundColor(R.id.v_remark, R.attr.dividing_line_color)
			.backgroundDrawable(R.id.user_item_xueba_id, R.attr.item_background_color)
			.textColor(R.id.user_xueba_id, R.attr.item_text_color)
			.backgroundColor(R.id.v_divide2, R.attr.dividing_line_color)
			.backgroundDrawable(R.id.ll_item_school, R.attr.item_background_color)
			.textColor(R.id.user_school, R.attr.item_text_color)
			.backgroundColor(R.id.v_divide3, R.attr.dividing_line_color)
			.backgroundColor(R.id.v_divide4, R.attr.dividing_line_color)
			.backgroundDrawable(R.id.ll_right_text, R.attr.item_background_color)
			.backgroundDrawable(R.id.ll_days, R.attr.item_background_color)
			.textColor(R.id.user_signature, R.attr.item_text_color)
			.textColor(R.id.user_days, R.attr.item_text_color)
			.backgroundDrawable(R.id.ll_bottom, R.attr.item_background_drawable)
			.textColor(R.id.tv_remark, R.attr.item_text_color)
			.backgroundColor(R.id.v_divide_vertical, R.attr.dividing_line_color);
		if(photoSection!=null){
			// The photo and forum sections share a layout, so their two binders target the same
			// ids.
			ThemeAttrBinder binder = new ThemeAttrBinder((ViewGroup) photoSection);
			binder.backgroundDrawable(R.id.ll_root, R.attr.item_background_drawable);
			binder.backgroundDrawable(R.id.user_photo_layout, R.attr.item_background_color);
			binder.backgroundDrawable(R.id.user_photo_linear, R.attr.item_background_drawable);
			builder.addBinder(binder);
		}
		if(forumSection!=null){
			ThemeAttrBinder binder = new ThemeAttrBinder((ViewGroup) forumSection);
			binder.backgroundDrawable(R.id.ll_root, R.attr.item_background_drawable);
			binder.backgroundDrawable(R.id.user_photo_layout, R.attr.item_background_color);
			binder.backgroundDrawable(R.id.user_photo_linear, R.attr.item_background_drawable);
			builder.addBinder(binder);
		}
		if(postView!=null){
			ThemeAttrBinder binder = new ThemeAttrBinder(postView);
			binder.backgroundDrawable(R.id.user_photo_layout, R.attr.item_background_color);
			binder.backgroundDrawable(R.id.user_item1, R.attr.item_list_bg_color);
			binder.textColor(R.id.item_post_content, R.attr.item_text_color);
			builder.addBinder(binder);
		}
		if(questionView!=null){
			ThemeAttrBinder binder = new ThemeAttrBinder(questionView);
			binder.backgroundDrawable(R.id.user_item, R.attr.item_background_color);
			binder.backgroundColor(R.id.v_divide1, R.attr.dividing_line_color);
			binder.backgroundDrawable(R.id.user_item1, R.attr.item_background_color);
			binder.backgroundColor(R.id.divide, R.attr.dividing_line_color);
			binder.backgroundDrawable(R.id.user_item2, R.attr.item_background_color);
			binder.textColor(R.id.user_item_name1, R.attr.item_text_color);
			binder.textColor(R.id.user_item_name2, R.attr.item_text_color);
			binder.backgroundDrawable(R.id.user_post, R.attr.item_background_drawable);
			builder.addBinder(binder);
		}
		if(answerView!=null){
			ThemeAttrBinder binder = new ThemeAttrBinder(answerView);
			binder.backgroundDrawable(R.id.user_item, R.attr.item_background_color);
			binder.backgroundColor(R.id.v_divide1, R.attr.dividing_line_color);
			binder.backgroundDrawable(R.id.user_item1, R.attr.item_background_color);
			binder.backgroundColor(R.id.divide, R.attr.dividing_line_color);
			binder.backgroundDrawable(R.id.user_item2, R.attr.item_background_color);
			binder.textColor(R.id.user_item_name1, R.attr.item_text_color);
			binder.textColor(R.id.user_item_name2, R.attr.item_text_color);
			binder.backgroundDrawable(R.id.user_post, R.attr.item_background_drawable);
			builder.addBinder(binder);
		}
		themeApplier = builder.create();
	}
	@Override
	public void setNightMode(boolean isNightMode) {
		// themeApplier is built in setupThemeAttrs, which runs only after a successful load; until
		// then there is nothing to theme.
		if(themeApplier == null){
			return;
		}
		if(isNightMode){
			themeApplier.applyTheme(R.style.NightTheme);
		}else{
			themeApplier.applyTheme(R.style.DayTheme);
		}
		//重新为内容赋值获得文字颜色
		bindUserInfo();
	}
	
	@Override
	public void onScrollChanged2(int l, int t, int oldl, int oldt) {
		
		// Only the vertical offset matters; the horizontal values are ignored.
		int scrollY = t;
		if(scrollThreshold<=0){
			scrollThreshold = ToastHelper.dip2px(this, 108.0F);
		}
		// The title fades in when the scroll position reaches the threshold and fades out when it
		// drops back below it. isTitleShown keeps every event between crossings from restarting
		// the animation.
		if(!isTitleShown && scrollY>=scrollThreshold){
			// Each animation is loaded once and reused; reset() and clearAnimation() let it
			// restart cleanly if the other fade is still running.
			if(fadeInAnimation==null){
				fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
				// The 300 ms duration is set in code, so it replaces any duration given in the
				// animation resource.
				fadeInAnimation.setDuration(300);
				fadeInAnimation.setAnimationListener(new FadeInAnimationListener(this));
			}
			fadeInAnimation.reset();
			titleView.setVisibility(View.VISIBLE);
			titleView.clearAnimation();
			titleView.startAnimation(fadeInAnimation);
			isTitleShown = true;
		}else if(isTitleShown && scrollY<scrollThreshold){
			if(fadeOutAnimation==null){
				fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
				fadeOutAnimation.setDuration(300);
				fadeOutAnimation.setAnimationListener(new FadeOutAnimationListener(this));
			}
			fadeOutAnimation.reset();
			// The title is kept visible while it fades out; whatever happens when the animation
			// ends is left to the listener.
			titleView.setVisibility(View.VISIBLE);
			titleView.clearAnimation();
			titleView.startAnimation(fadeOutAnimation);
			isTitleShown = false;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showMoreMenu(){
		// The first item reports the user, and the second toggles between adding to and removing
		// from the blacklist depending on user.blocking. The listener receives the index of the
		// tapped item.
		String []op = new String[2];
		op[0] = "举报用户";
		op[1] = user.blocking?"移出黑名单":"加入黑名单";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(op, new UserDetailMenuListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Confirms adding to the blacklist, warning that the mutual follow will be removed. What runs
	 * on confirm lives in the passed action object, as with the other two dialogs below.
	 */
	public void showAddBlacklistDialog(){
		DialogUtils.showTwoButtonHint(this, "加入黑名单", "取消", "加入黑名单", "你们将自动解除关注关系，他不能再关注你或给你发私信", new UserDetailTab1Action(this));
	}
	
	public void showRemoveBlacklistDialog(){
		DialogUtils.showTwoButtonHint(this, "确定", "取消", "移出黑名单", "是否将此人从黑名单中删除？", new UserDetailTab2Action(this));
	}
	
	public void showReportDialog(){
		DialogUtils.showTwoButtonHint(this, "确定", "取消", "举报用户", "确定举报该用户？", new UserDetailReloadAction(this));
	}

	/**
	 * Reuses the same single-running-task guard as loadUser. The action type is passed to
	 * FollowUserTask, and the callback handles the outcome.
	 */
	public void requestFollow(int actionType){
		if(followTask==null || !followTask.isRunning()){
			followTask = new FollowUserTask(this, actionType, userId);
			followTask.setCallback(new FollowToggleCallback(this));
			followTask.start(new Void[]{});
		}
	}
	
	/**
	 * Starts the report request and is guarded like the other actions; despite the name, it sends
	 * a report rather than loading anything.
	 */
	public void loadUserStatus(){
		if(statusTask==null || !statusTask.isRunning()){
			statusTask = new UserStatusTask(this);
			statusTask.start(new Void[]{});
		}
	}
	
	/**
	 * The blacklist request and its callback both receive the action type, so the callback can
	 * tell which change it was for.
	 */
	public void requestRelation(int actionType){
		if(blacklistTask==null || !blacklistTask.isRunning()){
			blacklistTask = new RecordFetchTask(this, actionType, userId);
			blacklistTask.setCallback(new BlacklistCallback(this, actionType));
			blacklistTask.start(new Void[]{});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Empty text gets the fixed muted colour, and other text gets the current theme's
	 * item_text_color. The colour therefore follows the theme only when this is called again, as
	 * bindUserInfo does after a theme change.
	 */
	public void setContentTextColor(TextView textView, String text){
		if(TextUtils.isEmpty(text)){
			textView.setTextColor(getResources().getColor(R.color.item_right_txt_color));
		}else{
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.item_text_color, tv, true);
			textView.setTextColor(tv.data);
		}
	}

	/**
	 * Created on first use and reused afterwards; it is shared by the report task's show and
	 * dismiss calls.
	 */
	ProgressDialog progressDialog;
    public void showProgress(){
    	if(progressDialog==null){
    		progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.http_requesting));
    	}
    	DialogUtils.showDialog(progressDialog);
    }
}
