/*
 * Shows the full-screen wake-up alarm over the lock screen and sends the user on once it is
 * dismissed. onCreate reloads the alarm by id, turns the screen on and wires the slide view and
 * the two hint texts to listener objects. updateViews then picks a hint text, an image or a custom
 * hint from the app status, the custom background and the alarm's sleepMode. onSlideUnlock either
 * ends the alarm at once (sleepMode 2) or starts the question service and
 * GetUpExaminationActivity, while onSnooze schedules a ten-minute snooze and redraws. The alarm
 * field is set once in onCreate and read by every later method.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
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
import com.valbelix.xueba.ui.BaseDigitalClockActivity;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.SlideView;
import com.valbelix.xueba.view.imageview.CoverImageView;

public class GetUpAlarmingActivity extends BaseDigitalClockActivity {
	protected Alarm alarm;// 当前闹钟

	protected SlideView slideView;// 滑动组件，用以处理滑动到解锁
	protected TextView hintText, hintTextSecond;// 提示文字
	protected TextView customHintText, customHintDefaultText;// 自定义提示文字
	protected ImageView hintImage;// 提示图标
	protected CoverImageView backgroundView;// 背景图

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the id of the parceled alarm is used, because the alarm is reloaded from the store
		// below, so the screen reflects the stored record rather than the copy in the intent. A
		// missing extra or a deleted alarm closes the activity before any view exists.
		alarm = (Alarm) IntentExtras.getParcelable(getIntent(),
				"extra_alarm", Alarm.CREATOR);
		if (alarm == null) {
			finish();
			return;
		}
		alarm = DaoProvider.getCircleStore(this).getAlarm(alarm.alarmId);
		if (alarm == null) {
			finish();
			return;
		}

		// requestWindowFeature must run before setContentView. The flags let this window appear
		// above the keyguard and wake the screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		setContentView(R.layout.activity_getup_alarming);

		// 背景
		backgroundView = (CoverImageView) findViewById(R.id.bg_image_view);

		// 提示
		hintText = (TextView) findViewById(R.id.txt_hint);
		hintTextSecond = (TextView) findViewById(R.id.txt_hint_1);
		slideView = (SlideView) findViewById(R.id.slide_view);

		hintImage = (ImageView) findViewById(R.id.img_hint);
		customHintText = (TextView) findViewById(R.id.custom_txt_hint);
		customHintDefaultText = (TextView) findViewById(R.id.custom_txt_hint_default);

		// Each listener receives this activity, and the click and slide handling lives in those
		// classes.
		slideView.setOnSlideListener(new GetUpSlideListener(this));
		hintText.setOnClickListener(new GetUpFinishClickListener(this));
		hintTextSecond.setOnClickListener(new GetUpDismissClickListener(this));

		updateViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is neither stored nor read. The alarm loaded in onCreate is kept, and
		// only the displayed hints are refreshed.
		super.onNewIntent(intent);
		updateViews();
	}

	/**
	 * 更新显示的内容
	 */
	private void updateViews() {
		// The status branch sets the two hint texts first, and the background branch below runs
		// afterwards and hides one of them with GONE, so its choice wins. For status 9 (snooze)
		// the remaining time is shown only if the saved end time is still in the future. The
		// default of -2, used when no time is stored, fails the first test and leaves the texts
		// unchanged.
		int appStatus = AppStatus.getStatus(this);
		if (appStatus == 8) {
			if (alarm.snoozeEnabled) {
				hintText.setText(Html.fromHtml(getString(R.string.getup_snooze_notif)));
				hintTextSecond.setText(Html.fromHtml(getString(R.string.getup_snooze_notif)));
				hintText.setVisibility(View.VISIBLE);
				hintTextSecond.setVisibility(View.VISIBLE);
			} else {
				hintText.setVisibility(View.INVISIBLE);
				hintTextSecond.setVisibility(View.INVISIBLE);
			}
		} else if (appStatus == 9) {// 贪睡状态
			long snoozeEndTime = PreferenceHelper.getInstance(this).getLong(
					"pre_snooze_time", -2L);
			if (snoozeEndTime > 0 && snoozeEndTime > System.currentTimeMillis()) {
				hintText.setVisibility(View.VISIBLE);
				hintTextSecond.setVisibility(View.VISIBLE);
				hintText.setText(ToastHelper.formatRemaining(
						getString(R.string.alarm_snooze_time), snoozeEndTime));
				hintTextSecond.setText(ToastHelper.formatRemaining(
						getString(R.string.alarm_snooze_time), snoozeEndTime));
			}
		}

		// With a custom background, the custom hint is drawn as text, or a default line chosen by
		// sleepMode 1 versus any other value. Without a custom background, a custom hint goes in
		// customHintDefaultText with a pixel size that calcGridItemWidth derives from the hint
		// length. If there is no custom hint either, an image picked by sleepMode is shown.
		String customHint = HintUtils.getCustomGetupHint(this);
		Bitmap background = CircleIcons.getMyStyleBackground(this, true);
		if (background != null) {
			backgroundView.setImageBitmap(background);
			hintImage.setVisibility(View.GONE);
			customHintText.setVisibility(View.VISIBLE);
			customHintDefaultText.setVisibility(View.GONE);

			hintText.setVisibility(View.GONE);
			if (customHint != null) {
				customHintText.setText(customHint);
			} else {
				if (alarm.sleepMode == 1) {
					customHintText.setText("滚！下！床！");
				} else {
					customHintText.setText("起床啦");
				}
			}
		} else {
			customHintText.setVisibility(View.GONE);
			hintTextSecond.setVisibility(View.GONE);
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
					hintImage.setImageResource(R.drawable.alarm_getup_rude);
				} else {
					hintImage.setImageResource(R.drawable.alarm_getup_gentle);
				}
			}
		}
	}

	public void onSlideUnlock() {
		// sleepMode 2 skips the examination: the notification is cleared, the snooze is reset with
		// -1 values, the alert service is stopped and the splash screen opens. setPackage makes
		// the action intent explicit to this app, which newer Android versions require for service
		// intents.
		AppStatus.setStatus(this, 1);
		if (alarm.sleepMode == 2) {
			AppStatus.setStatus(this, 1);
			NotificationHelper.cancelMainNotification(this);
			AlarmScheduler.setSnooze(this, -1, -1L);
			Intent intent = new Intent("com.valbelix.xueba.action.GETUP_ALARM_ALERT");
			intent.setPackage(getPackageName());
			stopService(intent);
			SplashActivity.start(this, 1);
			finish();
		} else {
			NotificationHelper.cancelMainNotification(this);
			AlarmScheduler.setSnooze(this, -1, -1L);
			// For any other sleepMode the question service is started, and the user must pass
			// GetUpExaminationActivity before the alarm ends.
			Intent intent = new Intent("com.valbelix.xueba.action.GETUP_ALARM_QUESTION");
			intent.setPackage(getPackageName());
			startService(intent);
			startActivity(new Intent(this, GetUpExaminationActivity.class));
			finish();
		}
	}

	public void onSnooze() {
		// Does nothing when the alarm does not allow snoozing or the status is already 9, so
		// repeated taps do not push the snooze end further out.
		if (!alarm.snoozeEnabled) {
			return;
		}
		if (AppStatus.getStatus(this) == 9) {
			return;
		}

		AppStatus.setStatus(this, 9);
		// 600000 ms is ten minutes, which matches the 10 passed to the toast, so changing one
		// means changing the other.
		long snoozeUntil = System.currentTimeMillis() + 600000L;
		AlarmScheduler.setSnooze(this, alarm.alarmId, snoozeUntil);
		NotificationHelper.showGetUpSnooze(this, alarm, snoozeUntil);
		Intent intent = new Intent("com.valbelix.xueba.action.GETUP_ALARM_ALERT");
		intent.setPackage(getPackageName());
		stopService(intent);
		// Runs updateViews again so the hints switch to the status 9 branch.
		updateViews();
		ToastHelper.show(this, String.format(getString(R.string.alarm_snooze_toast),
				10));
	}

}
