/*
 * Shows the screen that follows a failed sleep attempt. For forced sleep (alarm.sleepMode 1) it
 * pushes the user to share before leaving. The alarm comes from the intent extra, and the user's
 * type picks the share path: type 2 uses shareSinaWeibo, type 1 uses shareQzone and type 3 uses
 * shareQq together with a two-minute countdown. The shared flag lets the automatic share in
 * shareFriend run at most once, and finished lets finishToMain open the main screen at most once.
 * A Handler re-posts message 0 every second to refresh the countdown until the unlock time passes,
 * a QQ share completes or a timeout broadcast arrives.
 */
package com.valbelix.xueba.ui.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.CardInfo;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.ShareRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;
import com.valbelix.xueba.task.ExpSyncTask;
import com.valbelix.xueba.task.FeedbackTask;
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.ShareUtils;
import com.valbelix.xueba.view.imageview.CoverImageView;

public class SleepFailedActivity extends BaseDigitalClockActivity implements Handler.Callback {
	/**
	 * Kept so uploadUser can skip starting a new sync while one is still running.
	 */
	protected ExpSyncTask shareTask;
	
	protected Button okButton;
	protected TextView hintText;
	protected ImageView hintImage;
	
	private Alarm alarm;
	/**
	 * Becomes true once shareFriend has run; onCreate presets it for user type 3 in forced mode,
	 * so the automatic share never fires for that type.
	 */
	private boolean shared = false;
	/**
	 * Guards finishToMain so the main screen is started at most once, even though the button,
	 * timer, receiver and share listener can all call it.
	 */
	private boolean finished = false;
	private CoverImageView bgImageView;
	protected CardInfo shareContent;
	private QzoneTimeoutReceiver qzoneReceiver;
	
	/**
	 * Drives the one-second countdown through message 0. It is package-visible so the share
	 * listener can stop the ticks.
	 */
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_failed);
		
		bgImageView = (CoverImageView) findViewById(R.id.bg_image_view);
		Bitmap bgBitmap = CircleIcons.getMyStyleBackground(this, true);
		if (bgBitmap != null) {
			bgImageView.setImageBitmap(bgBitmap);
			bgImageView.setDrawCoverColor(true);
		}
		
		hintText = (TextView) findViewById(R.id.txt_hint);
		hintImage = (ImageView) findViewById(R.id.img_hint);
		okButton = (Button) findViewById(R.id.btn_ok);
		
		alarm = (Alarm) IntentExtras.getParcelable(getIntent(), "extra_alarm", Alarm.CREATOR);
		// Forced sleep mode: pick the hint by user type and turn the button into a share button.
		if (alarm != null && alarm.sleepMode == 1) {
			hintImage.setImageResource(R.drawable.sleep_failed_gentle);
			
			User user = getCurrentUser();
			if (user != null) {
				int type = user.getType();
				// Types 1 and 2 get the same text. Type 3 shows a 120-second countdown and presets
				// shared, so leaving the screen triggers no automatic share for it.
				if (2 == type) {
					hintText.setText(R.string.sleep_failed_hint_rude);
				} else if (1 == type) {
					hintText.setText(R.string.sleep_failed_hint_rude);
				} else if (3 == type) {
					// 显示QQ睡觉失败文案
					hintText.setText(String.format(getString(R.string.sleep_failed_qzone), 120));
					shared = true;
				}
			}
			
			okButton.setText("分享");
		} else {
			okButton.setText("好的");
			hintImage.setImageResource(R.drawable.sleep_failed_gentle);
			hintText.setText(R.string.sleep_failed_hint_gentle);
		}
		
		// This card supplies the title, content and picture that shareQq sends.
		shareContent = ShareUtils.getShareCard(this, -1, CardInfo.CardType.SLEEP_FAILED);
		
		// Registered for the activity's whole lifetime and unregistered in onDestroy.
		qzoneReceiver = new QzoneTimeoutReceiver();
		qzoneReceiver.register();
		
		Window window = getWindow();
		// -1 is MATCH_PARENT for both width and height, so the window fills the screen.
		window.setLayout(-1, -1);
		
		// The activity handles its own messages in handleMessage.
		handler = new Handler(this);
	}

	/**
	 * In forced mode the button shares instead of leaving; otherwise it returns to the main
	 * screen.
	 */
	public void onBtnOk(View v) {
		if (alarm != null && alarm.sleepMode == 1) {
			onShareClicked();
		} else {
			finishToMain();
			finish();
		}
	}
	
	/**
	 * shareFriend acts only on its first call, and for type 3 it does nothing because shared was
	 * preset, so type 3 reaches shareQq on every tap.
	 */
	public void onShareClicked() {
		shareFriend();
		User user = getCurrentUser();
		if (user != null && user.getType() == 3) {
			shareQq();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In forced mode the Back key is consumed and a hint is shown instead, so Back cannot
		// leave this screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && alarm != null && alarm.sleepMode == 1) {
			ToastHelper.showToast(this, R.string.sleep_failed_back_hint);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaving by Home or a similar user action also runs the one-time automatic share.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		log.debug("=============onUserLeaveHint================");
		shareFriend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		User user = getCurrentUser();
		// Only QQ users in forced mode get the countdown. Removing any pending message 0 first
		// keeps a single tick chain when the screen resumes again.
		if (user != null && user.getType() == 3 && alarm != null && alarm.sleepMode == 1) {
			handler.removeMessages(0);
			refreshQzoneCountdown();
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Destroying the screen also runs shareFriend, so a forced-mode user of type 1 or 2 who
		// never tapped still shares once.
		super.onDestroy();
		shareFriend();
		qzoneReceiver.unregister();
		handler.removeMessages(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		QqShareManager.getInstance(this).onShareActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reads the unlock time stored when the failure began (start plus 120000 ms). Inside the
	 * window from 120 s before the unlock time up to it, the hint shows the seconds left; for
	 * example 45,000 ms left shows 45. At or past the unlock time, or with no stored time (-1), it
	 * stops ticking, returns to main and notifies both services.
	 */
	private void refreshQzoneCountdown() {
		long lastTime = PreferenceHelper.getInstance(this).getLong("long_qzone_unlock_time", -1L);
		long nowTime = System.currentTimeMillis();
		if (nowTime < lastTime && nowTime > lastTime - 120000) {
			hintText.setText(String.format(getString(R.string.sleep_failed_qzone), (lastTime - nowTime) / 1000));
		} else {
			handler.removeMessages(0);
			finishToMain();
			QZoneFailedService.notifyShared(this);
			MonitorService.requestStart(this);
		}
	}
	
	// 跳转到主页并结束当前界面
	public void finishToMain() { 
		// finished is set before startActivity, so repeated calls from the timer, receiver or
		// share listener do nothing.
		if (!finished) {
			finished = true;
			Intent intentMain = new Intent(this, MainActivity.class);
			startActivity(intentMain);
			finish();
		}
	}
	
	// 分享好友
	public void shareFriend() {
		// shared is set before the mode check, so even a run outside forced mode marks the share
		// as done.
		if (!shared) {
			shared = true;
			if (alarm == null || alarm.sleepMode != 1) {
				return;
			}
			
			User user = getCurrentUser();
			if (user != null) {
				int type = user.getType();
				if (2 == type) {
					shareSinaWeibo();
					
				} else if (1 == type) {
					shareQzone();
					
				} else if (3 == type) {
					shareQq();
				}
			}
		}
	}
	
	// 分享qq空间
	public void shareQzone() {
		// Without a stored access token nothing is posted, but the screen still moves to main.
		String token = PreferenceHelper.getInstance(this).getString("access_token", null);
		if (token != null) {
			String[] shareContents = getShareContent();
			// Only the text element of the share content is sent by this task.
			new FeedbackTask(this, token, shareContents[0]).startTask();
			uploadUser();
			ToastHelper.showToast(this, R.string.study_failed_share_hint);
		}
		finishToMain();
	}
	
	// 分享新浪微博
	public void shareSinaWeibo() {
		ShareSDK.initSDK(this);

		SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
		String[] shareContents = getShareContent();
		shareParams.text = shareContents[0];
		// An image URL is added only when a share record supplied one; the random fallback text
		// has no image.
		if (!TextUtils.isEmpty(shareContents[1])) {
			shareParams.imageUrl = shareContents[1];
		}
		
		cn.sharesdk.framework.Platform sinaWeibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		sinaWeibo.share(shareParams);
		uploadUser();
		ToastHelper.showToast(this, R.string.study_failed_share_hint);
		finishToMain();
	}
	
	// 分享QQ空间
	public void shareQq() {
		// onActivityResult forwards activity results to QqShareManager, and the listener passed
		// here handles completion, error and cancel.
		QqShareManager.getInstance(this).shareToQzone(this,
				shareContent.title,
				shareContent.content,
				getString(R.string.app_name),
				shareContent.pic,
				AppUtils.getShareUrl(this),
				new SleepFailedShareListener(this));
	}
	
	// 得到分享内容
	public String[] getShareContent() {
		// Returns a pair of text and image URL. With no stored share record, the text is a random
		// entry of sleep_share_content and the image slot stays null.
		ShareInfo shareRecord = ShareUtils.getShareRecord(this, -1, 2);
		String[] sleepShareContent = new String[2];
		if (shareRecord == null) {
			String[] shareContents = getResources().getStringArray(R.array.sleep_share_content);
			sleepShareContent[0] = shareContents[com.valbelix.xueba.util.AppUtils.randomIndex(shareContents.length)];
		} else {
			sleepShareContent[0] = shareRecord.shareContent;
			sleepShareContent[1] = shareRecord.shareImage;
		}
		return sleepShareContent;
	}
	
	// 保存分享记录并同步
	public void uploadUser() {
		// Requires a user with a non-empty uid and no running sync. It then inserts a ShareRecord
		// for that user and starts ExpSyncTask; a call made while a sync runs records nothing.
		User user = getCurrentUser();
		if (user != null && !TextUtils.isEmpty(user.uid)
				&& (shareTask == null || !shareTask.isRunning())) {
			ShareRecord record = new ShareRecord();
			record.userId = user.uid;
			DaoProvider.getNoticeDao(this).insert(record);

			shareTask = new ExpSyncTask(this);
			shareTask.startTask();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		refreshQzoneCountdown();
		handler.sendEmptyMessageDelayed(0, 1000);
		return false;
	}
	
	/**
	 * Listens on the local broadcast manager for the QZONE_TIMEOUT action. When it arrives, it
	 * stops the countdown, returns to main and starts the monitor service. The registered flag
	 * turns repeated register or unregister calls into no-ops.
	 */
	class QzoneTimeoutReceiver extends BroadcastReceiver {
		boolean registered = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("com.valbelix.xueba.action.br.QZONE_TIMEOUT")) {
				handler.removeMessages(0);
				finishToMain();
				MonitorService.requestStart(context);
			}
		}
		
		public void register() {
			if (registered) {
				return;
			}
			registered = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.valbelix.xueba.action.br.QZONE_TIMEOUT");
			LocalBroadcastManager.getInstance(SleepFailedActivity.this).registerReceiver(this, intentFilter);
		}
		
		public void unregister() {
			if (!registered) {
				return;
			}
			registered = false;
			LocalBroadcastManager.getInstance(SleepFailedActivity.this).unregisterReceiver(this);
		}
	}
}
