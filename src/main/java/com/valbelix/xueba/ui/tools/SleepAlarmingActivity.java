/*
 * Shows the full-screen bedtime alarm over the lock screen and keeps its countdown text current.
 * onCreate reloads the alarm by id, registers AlarmEventReceiver and calls refreshState. It then
 * picks custom text or an image from the custom background, the custom sleep hint and sleepMode.
 * refreshState binds to AlarmService for status 5 or shows the remaining snooze time for status 2.
 * The receiver rewrites both hint texts on each countdown broadcast and closes the screen on
 * timeout or call broadcasts. onSnooze schedules a ten-minute snooze and leaves, and onDestroy
 * releases the receiver and the binding.
 */
package com.valbelix.xueba.ui.tools;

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
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.SlideView;
import com.valbelix.xueba.view.imageview.CoverImageView;

public class SleepAlarmingActivity extends BaseDigitalClockActivity {
	protected Alarm alarm;
	protected TextView hintText, hintTextSecond;
	protected TextView customHintText, customHintDefaultText;
	protected ImageView hintImage;
	protected SlideView slideView;
	protected CoverImageView backgroundView;

	/**
	 * Created in onCreate and cleared in onDestroy; it stays null when onCreate returns early.
	 */
	protected AlarmEventReceiver countdownReceiver;
	protected AlarmService alarmService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alarm = (Alarm) IntentExtras.getParcelable(getIntent(), "extra_alarm",
				Alarm.CREATOR);
		if (alarm == null) {
			finish();
			return;
		}
		// Only the id from the intent is used, and the alarm is reloaded from the store. A missing
		// extra or a deleted alarm finishes the activity before any view or receiver is set up.
		alarm = DaoProvider.getCircleStore(this).getAlarm(alarm.alarmId);
		if (alarm == null) {
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		setContentView(R.layout.activity_sleep_alarming);

		// 背景
		backgroundView = (CoverImageView) findViewById(R.id.bg_image_view);

		// 提示
		hintText = (TextView) findViewById(R.id.txt_hint);
		hintTextSecond = (TextView) findViewById(R.id.txt_hint_1);
		hintText.setOnClickListener(new SleepAlarmingEndClickListener(this));
		hintTextSecond.setOnClickListener(new SleepAlarmingStopClickListener(this));

		hintImage = (ImageView) findViewById(R.id.img_hint);
		customHintText = (TextView) findViewById(R.id.custom_txt_hint);
		customHintDefaultText = (TextView) findViewById(R.id.custom_txt_hint_default);

		slideView = (SlideView) findViewById(R.id.slide_view);
		slideView.setOnSlideListener(new SleepAlarmingSlideListener(this));

		// The receiver is registered before refreshState may bind the service, and it is released
		// in onDestroy.
		countdownReceiver = new AlarmEventReceiver();
		countdownReceiver.register();
		refreshState();

		String customHint = HintUtils.getCustomSleepHint(this);
		Bitmap background = CircleIcons.getMyStyleBackground(this, true);
		// As in the wake-up screen, the background branch hides hintText and the other branch
		// hides hintTextSecond, so only one hint text stays in the layout.
		if (background != null) {
			backgroundView.setImageBitmap(background);
			customHintText.setVisibility(View.VISIBLE);
			customHintDefaultText.setVisibility(View.GONE);

			hintImage.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
			if (customHint != null) {
				customHintText.setText(customHint);
			} else {
				if (alarm.sleepMode == 1) {
					customHintText.setText("滚！去！睡！");
				} else {
					customHintText.setText("请早休息");
				}
			}
		} else {
			hintTextSecond.setVisibility(View.GONE);
			customHintText.setVisibility(View.GONE);
			if (customHint != null) {
				hintImage.setVisibility(View.GONE);
				customHintDefaultText.setVisibility(View.VISIBLE);
				customHintDefaultText.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						AppUtils.calcGridItemWidth(this, customHint.length()));
				customHintDefaultText.setText(customHint);
			} else {
				hintImage.setVisibility(View.VISIBLE);
				customHintDefaultText.setVisibility(View.GONE);
				if (alarm.sleepMode == 1) {
					hintImage.setImageResource(R.drawable.alarm_sleep_rude);
				} else {
					hintImage.setImageResource(R.drawable.alarm_sleep_gentle);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void refreshState() {
		int appStatus = AppStatus.getStatus(this);
		// Status 5 binds to AlarmService with auto-create and records this in bound so that
		// onDestroy unbinds. Status 2 is the snooze status set by onSnooze. The remaining time
		// shows only while the saved end time lies in the future, and the -2 default, used when
		// nothing is stored, shows nothing.
		if (appStatus == 5) {
			Intent intent = new Intent().setClass(this, AlarmService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bound = true;
		} else if (appStatus == 2) {
			long snoozeEndTime = PreferenceHelper.getInstance(this).getLong(
					"pre_snooze_time", -2L);
			if (snoozeEndTime > 0 && snoozeEndTime > System.currentTimeMillis()) {
				hintText.setText(ToastHelper.formatRemaining(
						getString(R.string.alarm_snooze_time), snoozeEndTime));
				hintTextSecond.setText(ToastHelper.formatRemaining(
						getString(R.string.alarm_snooze_time), snoozeEndTime));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both checks cover the early return in onCreate, where no receiver was created and no
		// service was bound.
		if (countdownReceiver != null) {
			countdownReceiver.unregister();
			countdownReceiver = null;
		}
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Created by a field initializer, so it exists before onCreate and refreshState bind with it.
	 */
	private ServiceConnection serviceConnection = new AlarmServiceConnection(this);
	boolean bound = false;

	public void onSnooze() {
		// Returns unchanged when snoozing is off or the status is already 2, so a second request
		// cannot move the snooze end.
		if (!alarm.snoozeEnabled) {
			return;
		}
		if (AppStatus.getStatus(this) == 2) {
			return;
		}

		AppStatus.setStatus(this, 2);
		// 600000 ms is ten minutes, the same 10 shown in the toast. The alarm service is stopped
		// and the screen is closed right after the snooze is scheduled.
		long snoozeUntil = System.currentTimeMillis() + 600000L;
		AlarmScheduler.setSnooze(this, alarm.alarmId, snoozeUntil);
		NotificationHelper.showSleepSnooze(this, alarm, snoozeUntil);
		AlarmService.stop(this);
		finish();
		ToastHelper.show(this, String.format(getString(R.string.alarm_snooze_toast),
				10));
	}

	/**
	 * An inner class, so it can update this activity's hint texts and call its registerReceiver,
	 * unregisterReceiver and finish.
	 */
	class AlarmEventReceiver extends BroadcastReceiver {

		private boolean registered = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if ("com.valbelix.xueba.action.br.COUNTDOWN".equals(action)) {
				// extra_time falls back to -1 when absent. The number is prefixed to the string
				// resource, and when snoozing is enabled the whole text is underlined through
				// HTML.
				int remaining = intent.getIntExtra("extra_time", -1);
				if (alarm.snoozeEnabled) {
					hintText.setText(Html.fromHtml("<u>" + remaining
							+ getString(R.string.alarm_time_left_snooze) + "</u>"));
					hintTextSecond.setText(Html.fromHtml("<u>" + remaining
							+ getString(R.string.alarm_time_left_snooze) + "</u>"));
				} else {
					hintText.setText(remaining + getString(R.string.alarm_time_left));
					hintTextSecond.setText(remaining + getString(R.string.alarm_time_left));
				}
			} else if ("com.valbelix.xueba.action.br.NOTIF_TIMEOUT".equals(action)) {
				finish();
			} else if ("com.valbelix.xueba.action.br.CALL".equals(action)) {
				finish();
			}
		}

		public void register() {
			// The registered flag turns repeated calls into no-ops. unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			if (!registered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.valbelix.xueba.action.br.NOTIF_TIMEOUT");
				filter.addAction("com.valbelix.xueba.action.br.CALL");
				filter.addAction("com.valbelix.xueba.action.br.COUNTDOWN");
				registerReceiver(this, filter);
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
