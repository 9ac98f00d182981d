/*
 * Shows the result screen after a study session ends. It takes the finished MonitorTask from the
 * intent or from common.AppUtils, records the session, and shows this session's time and today's
 * time with a mood selector. The chosen mood is held in studyState and written through the task
 * DAO in onDestroy. Sharing picks its route from the logged-in user's type: Sina Weibo through
 * ShareSDK, a FeedbackTask with the stored access token, or QQ Zone through QqShareManager.
 * ShareSDK's Weibo results arrive on the listener callbacks, which post messages to handler so the
 * toast and the record upload run on the thread that built it.
 */
package com.valbelix.xueba.ui.study;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.CardInfo;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.ShareRecord;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.task.FeedbackTask;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.StudyStateDialog;
import com.valbelix.xueba.view.imageview.CoverImageView;
import com.valbelix.xueba.view.wheel.WheelPercent;

import java.util.HashMap;

/**
 * 学习完成界面
 */
public class StudySuccessActivity extends BaseBrightnessActivity implements Handler.Callback, PlatformActionListener {

    protected TextView stateText;
    protected TextView todayTimeText;
    protected TextView thisTimeText;
    protected ImageView stateIcon;
    protected WheelPercent percentWheel;
    protected int todayTime;
    /**
     * 0 means no mood chosen yet; updateStateView maps 1 to good, 2 to normal and 3 to dispirited,
     * and onDestroy saves whatever value is here.
     */
    protected int studyState = 0;
    /**
     * Session length as the record's finishTime minus beginTime; stays 0 when createRecord returns
     * no record.
     */
    protected int thisTime;

    /**
     * Built in onCreate with this activity as its callback, so handleMessage receives the share
     * results posted by onComplete and onError.
     */
    protected Handler handler;

    /**
     * Kept so submitStudyRecord does not start a second sync while one is still running.
     */
    protected ExpSyncTask uploadTask;

    protected MonitorTask task = null;
    /**
     * Card picked from thisTime and the card type; only the QQ Zone route reads it.
     */
    protected CardInfo shareInfo;

	protected ImageView imageView;
    protected CoverImageView bgImageView;
    /**
     * Guards onResume so the delayed time updater is posted only on the first resume.
     */
    boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the task kept in common.AppUtils when the intent carries none. With neither, the
        // screen closes before any layout is set, so no view field below is initialized.
        task = (MonitorTask) IntentExtras.getParcelable(getIntent(), "extra_task", MonitorTask.CREATOR);
        if (task == null) {
            task = com.valbelix.xueba.common.AppUtils.getMonitorTask(this);
            if (task == null) {
                finish();
                return;
            }
        }

        // Lets this screen appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_study_success);

        imageView = (ImageView) findViewById(R.id.imageview);
        bgImageView = (CoverImageView) findViewById(R.id.bg_image_view);
        // With a custom style bitmap, the cover view shows it with its cover colour and the plain
        // image view is hidden; without one, the cover view is hidden instead.
        Bitmap bitmap = CircleIcons.getMyStyleBackground(this, true);
        if (bitmap != null) {
			imageView.setVisibility(View.INVISIBLE);
			// Clears any background resource so it does not show behind the bitmap.
			bgImageView.setBackgroundResource(0);
            bgImageView.setImageBitmap(bitmap);
            bgImageView.setDrawCoverColor(true);
        } else {
			bgImageView.setVisibility(View.INVISIBLE);
        }
        percentWheel = (WheelPercent) findViewById(R.id.widget_percent);
        stateText = (TextView) findViewById(R.id.study_state_text);
        todayTimeText = (TextView) findViewById(R.id.study_today_time);
        thisTimeText = (TextView) findViewById(R.id.study_this_time);
        stateIcon = (ImageView) findViewById(R.id.study_state_icon);

        StudyRecord record = AppMonitor.createRecord(this, task, false, false);
        if(record != null) {
        	thisTime = record.finishTime - record.beginTime;
        }
        // The value shown as today's time.
        todayTime = AppUtils.countNextDayStudy(this);
        // studyState is still 0 at this point, so this shows the select prompt and the default
        // icon.
        updateStateView();
        thisTimeText.setText(TimeUtil.formatMinutesColon(thisTime));
        todayTimeText.setText(TimeUtil.formatMinutesColon(todayTime));

        // Must run after thisTime is set, because the card depends on the session length as well
        // as the card type.
        shareInfo = ShareUtils.getShareCard(this, thisTime, getStudyType());

        // 初始化ShareSDK
        ShareSDK.initSDK(this);
        handler = new Handler(this);
        percentWheel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if(!started) {
    		started = true;
            // Posted through the wheel view with a 500 ms delay; started keeps a later resume from
            // posting it again.
            percentWheel.postDelayed(new StudySuccessTimeUpdater(this), 500);
    	}
    }
    
	/**
	 * Plays study_state_animation on the mood icon; showStudyStateDialog clears it when the dialog
	 * opens.
	 */
	public void startStateAnimation() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.study_state_animation);
        stateIcon.startAnimation(anim);		
	}
	
    /**
     * Example: a studyState of 2 shows the normal text and icon, while 0 or any value outside 1 to
     * 3 falls to the select prompt.
     */
    protected void updateStateView() {
        switch (studyState) {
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
            default:
                stateText.setText(R.string.study_state_select);
                stateIcon.setImageResource(R.drawable.ic_study_state_default);
                break;
        }
    }

    /**
     * Stops the icon animation before opening the mood dialog; the rating listener is given this
     * activity.
     */
    public void showStudyStateDialog(View v) {
        stateIcon.clearAnimation();
        StudyStateDialog dialog = new StudyStateDialog(this);
        dialog.setListener(new StudySuccessRatingListener(this));
        dialog.show();
    }

	/**
	 * Runs the share route when the base class reports a login, which covers a share begun through
	 * LoginActivity while logged out.
	 */
	@Override
	protected void onLogin() {
        shareFriend();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mood is saved only while the session is valid. Because it is written on destroy, a
        // change made in the dialog at any time before then is included.
        if (AccountManager.getInstance(this).isSessionValid()) {
            DaoProvider.getTaskDao(this).updateStudyState(studyState);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back opens MainActivity and stops AlarmService, but the event is still passed on to the
    	// superclass afterwards.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		backToMain();
            stopService(new Intent(this, AlarmService.class));
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so QqShareManager can complete a QQ share started by
        // shareViaDialog.
        QqShareManager.getInstance(this).onShareActivityResult(requestCode, resultCode, data);
    }

    public void shareFriend(View v) {
        // AlarmService is stopped before either branch, so it stops even when login is needed
        // first.
        stopService(new Intent(this, AlarmService.class));
        if (getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            shareFriend();
        }
    }

    public void back(View v) {
        stopService(new Intent(this, AlarmService.class));
        backToMain();
    }

    public void backToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * User type 2 shares to Sina Weibo, 1 through the access-token API, and 3 to QQ Zone; any
     * other type, or no user, shares nothing.
     */
    public void shareFriend() {
        User user = getCurrentUser();
        if (user != null) {
            int type = user.getType();
            if(2 == type) {
                shareViaSinaWeibo();
            } else if(1 == type) {
                shareViaApi();
            } else if(3 == type) {
                shareViaDialog();
            }
        }
    }

    public void shareViaApi() {
        String accessToken = PreferenceHelper.getInstance(this).getString("access_token", null);
        // With no stored token nothing is posted, yet the screen still returns to MainActivity.
        if (accessToken != null) {
            String[] content = buildShareContent();
            // Only the text part of buildShareContent is sent; any image URL is dropped.
            FeedbackTask task = new FeedbackTask(StudySuccessActivity.this, accessToken, content[0]);
            task.setListener(new StudySuccessShareListener(this));
            task.executeTask();
        }
        backToMain();
    }

    public void shareViaSinaWeibo() {
        ShareSDK.initSDK(this);
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        String[] content = buildShareContent();
        sp.text = content[0];
        // An image URL is present only when a share record supplied one; the fallback text has
        // none.
        if(!TextUtils.isEmpty(content[1])) {
            sp.imageUrl = content[1];
        }

        Platform sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        sinaWeibo.share(sp);
        sinaWeibo.setPlatformActionListener(this);
        
        // Leaves for MainActivity right after starting the share; the outcome still comes back
        // through onComplete or onError.
        backToMain();
    }

    public void shareViaDialog(){	   
    	QqShareManager.getInstance(this).shareToQzone(
    			this, 
    			shareInfo.title, 
    			shareInfo.content, 
    			getString(R.string.app_name), 
    			shareInfo.pic, 
    			com.valbelix.xueba.common.AppUtils.getShareUrl(this), 
    			new StudySuccessShareCallback(this));

    }
    
    /**
     * Returns {text, imageUrl}. With no share record, the text is a formatted string holding
     * thisTime in Chinese minutes, using the tomato string for task types 2 and 3, and index 1
     * stays null. With a record, both entries come from it.
     */
    public String[] buildShareContent() {
    	ShareInfo shareRecord = ShareUtils.getShareRecord(this, thisTime, getShareType());
    	String[] content = new String[2];
    	if(shareRecord == null) {
        	if(task.type == 3 || task.type == 2) {
            	content[0] = String.format(this.getString(R.string.study_success_share_tomato), TimeUtil.formatMinutesChinese(thisTime));
        	} else {
    	        content[0] = String.format(this.getString(R.string.study_success_share), TimeUtil.formatMinutesChinese(thisTime));
        	}
    	} else {
    		content[0] = shareRecord.shareContent;
    		content[1] = shareRecord.shareImage;
    	}
    	return content;
    }
    
    /**
     * Task types 2 and 3 count as tomato sessions; a null task or any other type gives
     * STUDY_SUCCESS.
     */
    public CardInfo.CardType getStudyType() {
        if (task == null) {
            return CardInfo.CardType.STUDY_SUCCESS;
        }
        else if (task.type == 3 || task.type == 2) {
            return CardInfo.CardType.TOMATO_CARD;
        }
        else {
            return CardInfo.CardType.STUDY_SUCCESS;
        }
    }
    
    /**
     * Share-record type passed to ShareUtils: -1 with no task, 4 for task types 2 and 3, otherwise
     * 1.
     */
    public int getShareType() {
        if (task == null)
            return -1;
        if (task.type == 3 || task.type == 2) {
            return 4;
        }
        return 1;
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // what 1 comes from onComplete and what 2 from onError; other codes are ignored.
        switch (msg.what) {
        case 1:
            ToastHelper.show(this, getString(R.string.qq_share_ok));
            // Only a successful share leads to a record upload.
            submitStudyRecord();
            break;
        case 2:
            ToastHelper.show(this, getString(R.string.qq_share_error));
            break;
        default:
            break;
        }
        // Returning false marks the message as not consumed, so Handler also calls its own
        // handleMessage after this.
        return false;
    }

	/**
	 * A cancelled share posts no message, so there is no toast and no upload.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1) {
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap arg2) {
		// Posts to handler so the toast and the upload run on the thread that created it in
		// onCreate.
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}
	

    public void submitStudyRecord() {
        User user = getCurrentUser();
        // Nothing is recorded without a user or with an empty uid.
        if(user == null || TextUtils.isEmpty(user.uid)) {
        	return;
        }

        // While a sync is still running, both the insert and the new sync are skipped, so a
        // repeated success adds no extra record.
        if(uploadTask == null || !uploadTask.isRunning()) {
            ShareRecord shareRecord = new ShareRecord();
            shareRecord.userId = user.uid;
            // 先插入一条记录
            DaoProvider.getNoticeDao(this).insert(shareRecord);
            // A new ExpSyncTask is built for each run because the previous one has finished or was
            // never created.
            uploadTask = new ExpSyncTask(this);
            uploadTask.executeTask();
        }
    }
}
