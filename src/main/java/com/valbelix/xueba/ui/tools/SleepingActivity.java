/*
 * Shows the screen while a sleep session runs. It binds to the sleep detection service to obtain
 * the alarm, listens for a local sleep-success broadcast and labels the next get-up alarm time.
 * The "from" extra sets fromType: 1 shows the success text, and any other value shows the unlock
 * time. Only at -1 does the button ask for confirmation before launchSleepFailed runs; otherwise
 * it leaves through the splash screen. launchSleepFailed cancels detection, sets the app status,
 * opens the QQ two-minute share window when needed and starts SleepFailedActivity with the alarm.
 */
package com.valbelix.xueba.ui.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;
import com.valbelix.xueba.service.SleepDetectService;
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.imageview.CoverImageView;

import java.util.Calendar;

public class SleepingActivity extends BaseDigitalClockActivity {
	Button giveupButton;
	TextView hintText, getUpText;
	SleepDetectService detectService;
	SleepSuccessReceiver successReceiver;
	/**
	 * Set from the intent's "from" extra, which defaults to -1, and switched to 1 by the success
	 * broadcast.
	 */
	int fromType = 1; // 来自哪里
	/**
	 * Filled by SleepDetectServiceConnection once the service is bound; it is null until then.
	 */
	Alarm alarm = null;
	/**
	 * Tracks the bind so onDestroy unbinds only once.
	 */
	boolean bound = false;
	private CoverImageView bgImageView;
	private ServiceConnection serviceConnection = new SleepDetectServiceConnection(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleeping);
		
		bgImageView = (CoverImageView) findViewById(R.id.bg_image_view);
		Bitmap bgBitmap = CircleIcons.getMyStyleBackground(this, true);
		if (bgBitmap != null) {
			bgImageView.setImageBitmap(bgBitmap);
			bgImageView.setDrawCoverColor(true);
		}
		
		giveupButton = (Button) findViewById(R.id.btn_giveup);
		hintText = (TextView) findViewById(R.id.txt_hint);
		getUpText = (TextView) findViewById(R.id.txt_getup);
		
		handleIntent(getIntent());
		
		successReceiver = new SleepSuccessReceiver();
		successReceiver.register();
		
		// BIND_AUTO_CREATE creates the detection service if it is not already running.
		bindService(new Intent().setClass(this, SleepDetectService.class), serviceConnection, BIND_AUTO_CREATE);
		bound = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This local alarm shadows the field and is used only for the label. It is recomputed on
		// every resume, so an alarm set in AlarmsActivity shows on return.
		Alarm alarm = AlarmScheduler.findNextAlarm(this, 2);
		if (alarm != null) {
			long nextTime = AlarmScheduler.computeTriggerTime(alarm);
			// Midnight today, tomorrow and the day after set the label buckets. For example, at
			// 23:00 a trigger at 06:30 next morning lies between tomorrow and afterTomorrow, so it
			// gets the tomorrow label.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long today = c.getTimeInMillis();
			long tomorrow = today + 24 * 60 * 60 * 1000;
			long afterTomorrow = tomorrow + 24 * 60 * 60 * 1000;
			// A trigger time before today falls back to the setting prompt, the same text used
			// when there is no alarm.
			if (nextTime < today) {
				getUpText.setText(Html.fromHtml("<u>" + getString(R.string.sleep_getup_setting) + "</u>"));
			} else if (nextTime < tomorrow) { // 今天
				getUpText.setText(Html.fromHtml("<u>" + ToastHelper.formatTime("今天 HH:mm 提醒早起", nextTime) + "</u>"));
			} else if (nextTime < afterTomorrow) { // 明天
				getUpText.setText(Html.fromHtml("<u>" + ToastHelper.formatTime("明天 HH:mm 提醒早起", nextTime) + "</u>"));
			} else { // 后天及以后
				getUpText.setText(Html.fromHtml("<u>" + ToastHelper.formatDate(nextTime) + ToastHelper.formatTime(" HH:mm 提醒早起",
						nextTime) + "</u>"));
			}
		} else {
			getUpText.setText(Html.fromHtml("<u>" + getString(R.string.sleep_getup_setting) + "</u>"));
		}
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			fromType = intent.getIntExtra("from", -1);
			if (fromType == 1) {
				giveupButton.setText(R.string.sleep_success_btn);
				hintText.setText(R.string.sleep_success_hint);
			} else {
				// Without a stored start time, now is used. The unlock time shown is start plus
				// two hours, so a start at 22:15 shows 00:15.
				long startTime = PreferenceHelper.getInstance(this).getLong("start_sleep_time_mill",
						System.currentTimeMillis());
				long unlockTime = startTime + 2 * 60 * 60 * 1000;
				giveupButton.setText(R.string.sleep_giveup_btn);
				hintText.setText(ToastHelper.formatTime("HH:mm", unlockTime) + getString(R.string.sleep_unlock_hint));
			}
		}
	}

	/**
	 * Only fromType -1 asks for confirmation; any other value goes straight to the splash screen
	 * and closes this one.
	 */
	public void onBtnGiveup(View v) {
		if (fromType == -1) {
			DialogUtils.showTwoButtonHint(this, getString(R.string.btn_ok),
					getString(R.string.btn_cancel), getString(R.string.app_name),
					getString(R.string.sleep_giveup_hint), new SleepingGiveupListener(this));
		} else {
			SplashActivity.start(this, 1);
			finish();
		}
	}

	/**
	 * Opens AlarmsActivity with extra_alarm_type 2, the same type passed to findNextAlarm in
	 * onResume.
	 */
	public void setAlarm(View v) {
		Intent intent = new Intent(this, AlarmsActivity.class);
		intent.putExtra("extra_alarm_type", 2);
		startActivity(intent);
	}

	// 睡觉失败入场
	public void launchSleepFailed() {
		// Status 1 is set first; the QQ branch below may overwrite it with 13.
		AppStatus.setStatus(this, 1);

		/**
		 * 取消睡觉的监听
		 */
		NotificationHelper.cancelNotification(this, 100);
		// setPackage makes the service intent explicit to this app, which startService requires
		// for service intents on Android 5.0 and later.
		Intent cancelIntent = new Intent("com.valbelix.xueba.action.DETECT_GIVEUP");
		cancelIntent.setPackage(getPackageName());
		startService(cancelIntent);

		/**
		 * 如果是Qq睡觉模式+强制睡眠，返回通知QQ分享
		 */
		boolean hasQq = false;
		User user = getCurrentUser();
		// alarm is null if the service has not connected yet. In that case the QQ branch is
		// skipped and the monitor service is started directly.
		if (user != null && alarm != null && user.getType() == 3 && alarm.sleepMode == 1) {
			hasQq = true;
			
			// QQ睡觉失败，2分钟内分享
			long unlockTime = System.currentTimeMillis() + 120000;
			// SleepFailedActivity.refreshQzoneCountdown reads this time and counts down to it.
			PreferenceHelper.getInstance(this).putLong("long_qzone_unlock_time", unlockTime);
			AppStatus.setStatus(this, 13);
			QZoneFailedService.notifyFailed(this);
		}
		
		/**
		 * 非QQ强制睡眠时，直接通知监控服务
		 */
		if (!hasQq) {
			MonitorService.requestStart(this);
		}

		// Passing the alarm is what lets the next screen switch into forced-share mode when
		// sleepMode is 1.
		Intent intent = new Intent(this, SleepFailedActivity.class);
		if (alarm != null) {
			IntentExtras.putParcelable(intent, "extra_alarm", alarm);
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered before unbinding; both calls are guarded against running
		// twice.
		successReceiver.unregister();
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Switches the screen to the success state when the local SLEEP_SUCCESS broadcast arrives;
	 * after that the button leaves without confirmation. register and unregister check the flag,
	 * so repeated calls do nothing.
	 */
	class SleepSuccessReceiver extends BroadcastReceiver {
		private boolean registered = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.valbelix.xueba.action.br.SLEEP_SUCCESS".equals(intent.getAction())) {
				giveupButton.setText(R.string.sleep_success_btn);
				hintText.setText(R.string.sleep_success_hint);
				fromType = 1;
			}
		}

		public void register() {
			if (!registered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.valbelix.xueba.action.br.SLEEP_SUCCESS");
				LocalBroadcastManager.getInstance(SleepingActivity.this).registerReceiver(this, intentFilter);
				registered = true;
			}
		}

		public void unregister() {
			if (registered) {
				LocalBroadcastManager.getInstance(SleepingActivity.this).unregisterReceiver(this);
				registered = false;
			}
		}
	}
}
