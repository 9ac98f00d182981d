/*
 * Shows a full-screen reminder over the lock screen for the Alarm passed in the launching intent,
 * and finishes at once if none is present. initViews picks which hint views are visible, based on
 * whether a custom background bitmap exists and whether a custom hint text is set. A receiver
 * feeds countdown broadcasts into updateCountdown, and refreshState binds to AlarmService when the
 * app status is 10. Sliding stops the service and finishes; for alarm type 3 it then starts forced
 * study or the splash screen. snooze schedules a second reminder five minutes later.
 */
package com.valbelix.xueba.ui.study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.view.SlideView;
import com.valbelix.xueba.view.imageview.CoverImageView;

public class NotifActivity extends BaseDigitalClockActivity implements SlideView.OnSlideListener {
	/**
	 * Read once in onCreate and used by almost every method, so the activity finishes before any
	 * other setup when it is missing.
	 */
	protected Alarm alarm;
	protected AlarmService alarmService;

	protected NotifReceiver notifReceiver;
	/**
	 * Set only after bindService so that onDestroy unbinds only a connection it actually made.
	 */
	protected boolean bound = false;
	
	protected CoverImageView bgImageView;
	
	// 界面控件
	protected SlideView slideView;
	protected ImageView hintImage;
	protected TextView titleView;
	protected TextView defaultHintView;
	protected TextView customHintView;
	protected TextView hintView;
	protected TextView secondHintView;

	/**
	 * The same connection instance must be passed to bindService and unbindService.
	 */
	private ServiceConnection serviceConnection = new NotifServiceConnection(this);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarm = (Alarm) IntentExtras.getParcelable(getIntent(), 
				"extra_alarm", Alarm.CREATOR);

		// Finishing here leaves notifReceiver null and bound false, which onDestroy checks.
		if (alarm == null) {
			finish();
			return;
		}
		
		// These flags let the reminder show over the keyguard and turn the screen on.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		
		initViews();

		// Registered after initViews because countdown broadcasts write into the hint views.
		notifReceiver = new NotifReceiver();
		notifReceiver.register();
		
		refreshState();
	}

	public void initViews() {
		setContentView(R.layout.activity_alarm_notif);
		
		bgImageView = (CoverImageView) findViewById(R.id.bg_image_view);
		slideView = (SlideView) findViewById(R.id.slide_view);
		hintImage = (ImageView) findViewById(R.id.img_hint);
		titleView = (TextView) findViewById(R.id.custom_txt_hint_title);
		defaultHintView = (TextView) findViewById(R.id.custom_txt_hint_default);
		customHintView = (TextView) findViewById(R.id.custom_txt_hint);
		hintView = (TextView) findViewById(R.id.txt_hint);
		secondHintView = (TextView) findViewById(R.id.txt_hint_1);

		hintView.setOnClickListener(new NotifActionClickListener(this));
		secondHintView.setOnClickListener(new NotifSecondActionClickListener(this));
		
		slideView.setOnSlideListener(this);
		
		// Only type 3 sets the slide text and icon; other types keep the layout defaults.
		switch (alarm.alarmType) {
		case 3:
			if (alarm.studyRude) {
				// studyTime is multiplied by 60 before formatting, so a value of 25 is passed as
				// 1500.
				slideView.setText("立即学习" + TimeUtil.formatMinutesChinese(alarm.studyTime * 60));
			} else {
				slideView.setText("滑动去学习");
			}
			hintImage.setImageResource(R.drawable.ic_jiankang_study);
			break;
		}

		String customHint = HintUtils.getCustomNotifHint(this);
		
		// With a background, hintView is hidden and secondHintView carries countdown and snooze
		// text; without one, the reverse holds.
		Bitmap bgBitmap = CircleIcons.getMyStyleBackground(this, true);
		if(bgBitmap != null){
			bgImageView.setImageBitmap(bgBitmap);
			customHintView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			defaultHintView.setVisibility(View.GONE);
			hintImage.setVisibility(View.GONE);
			hintView.setVisibility(View.GONE);
			secondHintView.setVisibility(View.VISIBLE);
			if(customHint != null){
				customHintView.setText(customHint);
			}else{
				customHintView.setText("定时学习");
			}
		}else{
			secondHintView.setVisibility(View.GONE);
			customHintView.setVisibility(View.GONE);
			if(customHint != null){
				titleView.setVisibility(View.GONE);
				hintImage.setVisibility(View.GONE);
				defaultHintView.setVisibility(View.VISIBLE);
				// The text size in pixels is computed from the hint's character count.
				defaultHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.calcGridItemWidth(this, customHint.length()));
				defaultHintView.setText(customHint);
			}else{
				hintImage.setVisibility(View.VISIBLE);
				defaultHintView.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The field alarm keeps the value from the first launch, because the new intent is not
		// read here.
		refreshState();
	}

	public void refreshState() {
		// Status 10 binds the service, status 11 may show the snooze time, and any other status
		// does nothing.
		switch (AppStatus.getStatus(this)) {
		case 10:
			bindService(new Intent().setClass(this, AlarmService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
			bound = true;
			break;
		case 11:
			long snoozeTime = PreferenceHelper.getInstance(this).getLong("pre_snooze_time", -2L);
			// The default of -2 stands for no stored time, so nothing is shown when the time is
			// unset, already past, or the alarm is not type 3.
			if (snoozeTime <= 0 || snoozeTime <= System.currentTimeMillis() || alarm.alarmType != 3) {
				// 没有休息或者不是监督休息
				break;
			}
			hintView.setText(ToastHelper.formatTimeText(getString(R.string.alarm_snooze_time), snoozeTime));
			secondHintView.setText(ToastHelper.formatTimeText(getString(R.string.alarm_snooze_time), snoozeTime));
			break;
		}
	}

	@Override
	public void onSlide(int state) {
	}

	@Override
	public void onSlideComplete() {
		// finish only schedules destruction, so the steps below still run after it.
		stopAndFinish();
		switch (alarm.alarmType) {
		case 3:
			NotificationHelper.cancelMainNotification(this);
			AppStatus.setStatus(this, 1);
			if (alarm.studyRude) {
				StudyUtils.startForcedStudy(this, alarm);
			} else {
				openSplash();
			}
			break;
		}
	}

	/**
	 * countdown is -1 when the broadcast lacks the extra. Both views are written because either
	 * one may be the visible one.
	 */
	public void updateCountdown(int countdown) {
		if (alarm.studyRude) {
			if (alarm.snoozeEnabled) {
				hintView.setText(Html.fromHtml(String.format(
						getString(R.string.alarm_countdown_study_snooze),
						countdown)));
				secondHintView.setText(Html.fromHtml(String.format(
						getString(R.string.alarm_countdown_study_snooze),
						countdown)));
			} else {
				hintView.setText(Html.fromHtml(String.format(
						getString(R.string.alarm_countdown_study), countdown)));
				secondHintView.setText(Html.fromHtml(String.format(
						getString(R.string.alarm_countdown_study), countdown)));
			}
		} else {
			if (alarm.snoozeEnabled) {
				hintView.setText(Html.fromHtml(String.format(
						getString(R.string.alarm_countdown_notif),
						countdown)));
				secondHintView.setText(Html.fromHtml(String.format(
						getString(R.string.alarm_countdown_notif),
						countdown)));
			} else {
				// INVISIBLE keeps the views' layout space while hiding them, when there is neither
				// forced study nor snooze.
				hintView.setVisibility(View.INVISIBLE);
				secondHintView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void openSplash() {
		// Clears any snooze with -1 values before opening the splash screen with argument 2.
		AlarmScheduler.setSnooze(this, -1, -1L);
		SplashActivity.start(this, 2);
	}

	public void snooze() {
		// Returning when the status is already 11 stops repeated taps from rescheduling or showing
		// a second toast.
		if (!alarm.snoozeEnabled || AppStatus.getStatus(this) == 11) {
			return;
		}
		AppStatus.setStatus(this, 11);
		// 五分钟后再次提醒
		long snoozeTime = System.currentTimeMillis() + 300000L;
		AlarmScheduler.setSnooze(this, alarm.alarmId, snoozeTime);
		NotificationHelper.showSnoozeNotification(this, alarm, snoozeTime);
		stopAndFinish();
		ToastHelper.showToast(this,
				String.format(getString(R.string.alarm_snooze_toast), 5));
	}

	public void stopAndFinish() {
		AlarmService.stop(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// notifReceiver is null when onCreate returned early.
		if (notifReceiver != null) {
			notifReceiver.unregister();
		}
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	class NotifReceiver extends BroadcastReceiver {
		/**
		 * The flag makes register and unregister safe to call twice, so unregisterReceiver never
		 * runs for a receiver that is not registered.
		 */
		private boolean registered = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				String action = intent.getAction();
				// COUNTDOWN updates the hints, NOTIF_TIMEOUT is ignored, and CALL finishes only
				// for a type 3 alarm.
				if ("com.valbelix.xueba.action.br.COUNTDOWN".equals(action)) {
					int countdown = intent.getIntExtra(
							"extra_time", -1);
					updateCountdown(countdown);
				} else if ("com.valbelix.xueba.action.br.NOTIF_TIMEOUT".equals(action)) {
					// 超时不处理
				} else if("com.valbelix.xueba.action.br.CALL".equals(action)){
					// This local alarm comes from the broadcast and hides the field of the same
					// name.
					Alarm alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
					if(alarm != null && alarm.alarmType == 3){
						finish();
					}
				}
			}
		}
		
		public void register() {
			if (!registered) {
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction("com.valbelix.xueba.action.br.COUNTDOWN");
				iFilter.addAction("com.valbelix.xueba.action.br.NOTIF_TIMEOUT");
				iFilter.addAction("com.valbelix.xueba.action.br.CALL");
				registerReceiver(this, iFilter);
				registered = true;
			}
		}

		public void unregister() {
			if (registered) {
				unregisterReceiver(this);
				registered = false;
			}
		}
	}
}
