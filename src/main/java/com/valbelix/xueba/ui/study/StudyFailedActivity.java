/*
 * Shows the result screen after a failed study session. onCreate takes the task from the intent,
 * or a stored one if the intent has none. It then fills the views with this session's time and
 * today's time and loads a share card. On the first resume, a delayed update task runs against the
 * percent wheel. The home key (through shareOnLeave) and the two buttons lead either to a share
 * chosen by the user's type or to playing music and opening MainActivity. shareDone keeps the
 * leave path from running after a button or a previous leave. onDestroy saves the chosen mood for
 * logged-in users.
 */
package com.valbelix.xueba.ui.study;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.CardInfo;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.ShareRecord;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.task.FeedbackTask;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.StudyStateDialog;
import com.valbelix.xueba.view.imageview.CoverImageView;
import com.valbelix.xueba.view.wheel.WheelPercent;

public class StudyFailedActivity extends BaseBrightnessActivity {
	protected CoverImageView shareCover;
	/** 图片 */
	protected ImageView studyImage;
	/** 百分比转盘 */
	protected WheelPercent percentWheel;
	/** 今日学习时间和本次学习时间 */
	protected TextView todayTimeText, thisTimeText;
	/** 分享和播放按钮 */
	protected Button shareButton, playButton;
	/** 状态，有开心、没感觉和不开心 */
	protected ImageView stateIcon;
	protected TextView stateText;
	/**
	 * Kept between calls so that submitResult starts no second ExpSyncTask while one is still
	 * running.
	 */
	protected ExpSyncTask uploadTask;
	
	/**
	 * Today's study total from AppUtils.countNextDayStudy, shown through
	 * TimeUtil.formatMinutesColon.
	 */
	protected int todayTime;
	/** 用户主动分享标记 */
	protected boolean shareDone = false;
	/** 配置的任务 */
	protected MonitorTask task = null;
	/** 学习状态 0为没选择，1为good，2为normal，3为dispirited */
	protected int studyState = 0;
	
	/**
	 * Loaded in onCreate after initViews; only showShareDialog reads it, for the title, content
	 * and picture of the QZone share.
	 */
	private CardInfo shareContent;
	/**
	 * Read once in onCreate. Null means no logged-in user: the share button is hidden, leaving
	 * goes straight to music, and onDestroy saves nothing.
	 */
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//获取任务
		Intent intent = getIntent();
		task = IntentExtras.getParcelable(intent, "extra_task", MonitorTask.CREATOR);
		if(task == null) {
			// Falls back to the stored task when the launching intent carries no "extra_task", so
			// later record and share-type logic rarely sees null.
			task = com.valbelix.xueba.common.AppUtils.getMonitorTask(this);
		}
		
		// Must be set before initViews, which reads user to decide whether the share button stays
		// visible.
		user = getCurrentUser();

		initViews();
		
		shareContent = ShareUtils.getShareCard(this, -1, CardInfo.CardType.STUDY_FAILED);
		
		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		getWindow().setLayout(-1, -1);
	}

	private void initViews() {
		setContentView(R.layout.activity_study_failed);
		
		shareCover = (CoverImageView) findViewById(R.id.bg_image_view);
		studyImage = (ImageView) findViewById(R.id.imageview);
		percentWheel = (WheelPercent) findViewById(R.id.widget_percent);
		stateText = (TextView) findViewById(R.id.study_state_text);
		shareButton = (Button) findViewById(R.id.btn_share);
		playButton = (Button) findViewById(R.id.btn_play);
		todayTimeText = (TextView) findViewById(R.id.study_today_time);
		thisTimeText = (TextView) findViewById(R.id.study_this_time);
		stateIcon = (ImageView) findViewById(R.id.study_state_icon);

		// studyState is still 0 here, so this shows the select prompt and the default icon.
		updateStateView();
		playButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		
		todayTime = AppUtils.countNextDayStudy(this);
		
		// If no record is created, thisTime stays 0; otherwise it is finishTime minus beginTime,
		// for example 1000 to 2500 gives 1500.
		StudyRecord record = AppMonitor.createRecord(this, task, false, false);
		int thisTime = 0;
		if(record != null) {
			thisTime = record.finishTime - record.beginTime;
		}
		// 显示本次学习时间和今日学习时间
		thisTimeText.setText(TimeUtil.formatMinutesColon(thisTime));
		todayTimeText.setText(TimeUtil.formatMinutesColon(todayTime));
		
		// 未登录时隐藏分享按钮
		if(user == null) {
			shareButton.setVisibility(View.GONE);
		}
		
		percentWheel.setVisibility(View.VISIBLE);
	}

	public void startStateAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.study_state_animation);
		stateIcon.startAnimation(animation);
	}

	/**
	 * Without this flag, every return to the foreground would post another delayed update on the
	 * wheel.
	 */
	boolean animationStarted = false;
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!animationStarted) {
			animationStarted = true;
			// Posted on the wheel view 500 ms after the first resume.
			percentWheel.postDelayed(new StudyFailedUpdateTask(this), 500L);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		log.debug("=============onUserLeaveHint================");
		// The home key triggers onUserLeaveHint, so leaving this way still ends in a share or in
		// music.
		shareOnLeave();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 保存学习状态
		if(user != null) {
			// Saves 0 if the user never picked a mood in the dialog.
			DaoProvider.getTaskDao(this).updateStudyState(studyState);
			
			// Only users of type 3 notify QZoneFailedService and restart MonitorService on the way
			// out.
			if(user.getType() == 3) {
			    //重新启动漏检测服务
				QZoneFailedService.notifyShared(this);
				
				MonitorService.requestStart(this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// qq空间分享需要回调
		QqShareManager.getInstance(this).onShareActivityResult(requestCode, resultCode, data);
	}

	/** 模式1下禁止返回 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		
		// In mode 1 the back key is consumed (returns true) and only shows a toast; other keys and
		// modes go to the default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && StudyMode.getStudyMode(this) == 1) {
			ToastHelper.show(this, R.string.study_failed_share_toast);
			ret = true;
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	public void showStudyStateDialog(View view) {
		// Stops the icon animation before the dialog opens; the chosen mood comes back through
		// StudyFailedSelectCallback.
		stateIcon.clearAnimation();
		
		StudyStateDialog dialog =  new StudyStateDialog(this);
		dialog.setListener(new StudyFailedSelectCallback(this));
		dialog.show();
	}

	protected void updateStateView() {
		switch(studyState) {
		// Default falls through to case 0, so any value outside 1 to 3 shows the select prompt.
		default:
		case 0:
			stateText.setText(R.string.study_state_select);
			stateIcon.setImageResource(R.drawable.ic_study_state_default);
			break;
		case 1:
			stateText.setText(R.string.study_state_good);
			stateIcon.setImageResource(R.drawable.ic_study_state_good);
			break;
		case 2:
			stateText.setText(R.string.study_state_normal);
			stateIcon.setImageResource(R.drawable.ic_study_state_normal);
			break;
		case 3:
			stateText.setText(R.string.study_state_dispirited);
			stateIcon.setImageResource(R.drawable.ic_study_state_dispirited);
			break;
		}
	}

	/** 分享到朋友 */
	public void shareFriend(View view) {
		// Setting the flag first keeps a later shareOnLeave from sharing or exiting a second time.
		shareDone = true;
		shareByType();
	}

	/** 播放音乐并退出 */
	public void playMusic(View view) {
		shareDone = true;
		playMusicAndExit();
	}

	/** 离开分享,在原生home键会触发 */
	public void shareOnLeave() {
		// Runs once. A logged-out user always gets music. For type 2 or type 1, a draw of
		// randomIndex(1000) at 500 or above shares (Weibo or QZone) and a lower draw plays music.
		// Any other type only sets the flag.
		if(!shareDone) {
		    shareDone = true;
		    
            if (user == null) {
                playMusicAndExit();
            }else {
    		    int type = user.getType();
    		    if(2 == type){
    		        if(AppUtils.randomIndex(1000) >= 500) {
    		            shareToSinaWeibo();
    		        }else {
    		            playMusicAndExit();
    		        }
                }else if(1 == type) {
                    if(AppUtils.randomIndex(1000) >= 500) {
                        shareToQZone();
                    }else {
                        playMusicAndExit();
                    }
                }
            }
		}
	}

	public void playMusicAndExit() {
		AppStatus.setStatus(this, 1);
		// setPackage limits the PLAY_MUSIC action to this app's own service; goToMain then leaves
		// this screen.
		startService(new Intent("com.valbelix.xueba.action.PLAY_MUSIC").setPackage(getPackageName()));
		goToMain();
	}

	public void shareByType() {
		// Does nothing without a user. Type 2 posts to Weibo, type 1 posts through the stored
		// QZone token, and type 3 opens the QQ share flow.
		if(user != null) {
			int type = user.getType();
			if(2 == type){
	            shareToSinaWeibo();
	        }else if(1 == type){
	            shareToQZone();
	        }else if(3 == type) {
	        	showShareDialog();
	        }
		}
	}

	public void goToMain() {
		startActivity(new Intent(this, MainActivity.class));
		// finish keeps this result screen off the back stack once MainActivity opens.
		finish();
	}
	
	public void shareToQZone() {
		AppStatus.setStatus(this, 1);
		
		String accessToken = PreferenceHelper.getInstance(this).getString("access_token", null);
		// Without a stored token nothing is posted and no result is submitted, but goToMain still
		// runs.
		if(accessToken != null) {
			String shareContent[] = getShareContent();
			FeedbackTask task = new FeedbackTask(this, accessToken, shareContent[0]);
			task.start();
			
			ToastHelper.show(this, R.string.study_failed_share_hint);
			
			submitResult();
		}
		
		goToMain();
	}

	public void shareToSinaWeibo() {
		AppStatus.setStatus(this, 1);
		
		// initSDK must run before getPlatform. The image URL is set only when it is non-empty; the
		// random-text fallback leaves it null, so only text is shared.
		ShareSDK.initSDK(this);
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		String shareContent[] = getShareContent();
		sp.text = shareContent[0];
		if(!TextUtils.isEmpty(shareContent[1])) {
			sp.imageUrl = shareContent[1];
		}
		Platform sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME); 
		sinaWeibo.share(sp);

		ToastHelper.show(this, R.string.study_failed_share_hint);

		submitResult();
		
		goToMain();
	}

	public void showShareDialog() {
		// The share URL comes from common AppUtils.getShareUrl, and the outcome arrives at
		// StudyFailedShareCallback and through onActivityResult.
		QqShareManager.getInstance(this).shareToQzone(this, 
				shareContent.title, 
				shareContent.content, 
				getString(R.string.app_name), 
				shareContent.pic, 
				com.valbelix.xueba.common.AppUtils.getShareUrl(this),
				new StudyFailedShareCallback(this));
	}
	
	public String[] getShareContent() {
	    // Element 0 holds the text and element 1 the image URL. With no stored ShareInfo, a random
	    // entry of study_share_content fills element 0 and element 1 stays null.
	    ShareInfo shareInfo = ShareUtils.getShareRecord(this, -1, getShareType());
		String[] shareContent = new String[2];
		if(shareInfo == null) {
		    String[] texts = getResources().getStringArray(R.array.study_share_content);
		    shareContent[0] = texts[AppUtils.randomIndex(texts.length)];
		}else {
            shareContent[0] = shareInfo.shareContent;
            shareContent[1] = shareInfo.shareImage;
		}
		return shareContent;
	}
	
	public int getShareType() {
		int shareType;
		// No task gives -1, task type 2 or 3 gives 5, and every other type gives 3.
		if(task == null) {
			shareType = -1;
		}else if(task.type == 3 || task.type == 2) {
			shareType = 5;
		}else {
			shareType = 3;
		}

		return shareType;
	}

    public void submitResult() {
		User user = getCurrentUser();
		// Reads the current user again. Nothing is recorded without a non-empty uid or while an
		// earlier upload is running. Otherwise it stores a ShareRecord and starts the experience
		// sync.
		if(user != null && !TextUtils.isEmpty(user.uid) && (uploadTask == null || !uploadTask.isRunning())) {
			// 分享成功标志
			ShareRecord record = new ShareRecord();
			record.userId = user.uid;
			DaoProvider.getNoticeDao(this).insert(record);

			//更新经验值
			uploadTask = new ExpSyncTask(this);
			uploadTask.start();
		}
	}	
}
