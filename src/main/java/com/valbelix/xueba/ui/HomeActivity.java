/*
 * Lets the user choose a study length of 0 to 3 hours and 0 to 59 minutes, shown on a wheel clock,
 * then starts a study session. pickTime opens a dialog with two number pickers seeded from the
 * hours and minutes fields. startStudy checks the chosen length against the next sleep alarm. If
 * it fits, it stores the start and end times in preferences, sets app status 6, schedules and
 * starts the detection service, and refreshes the alarms. It then opens StudyingActivity and
 * finishes.
 */
package com.valbelix.xueba.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.lib.CommonBaseActivity;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.StudyingService;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.ui.study.StudyingActivity;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class HomeActivity extends CommonBaseActivity implements View.OnClickListener {
	Dialog pickerDialog;
	
	/**
	 * The default session is 1 hour 0 minutes, and the pickers and clock start from these values.
	 */
	int hours = 1;
	int minutes;
	WheelDigitalClock clock;
	/**
	 * Each string is formatted with the next alarm's time in HH:mm form, and one is picked at
	 * random.
	 */
	public static final int[] messages = new int[]{
		R.string.before_detect,
		R.string.before_detect2
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_dashboard);
		clock = (WheelDigitalClock) findViewById(R.id.detect_time_dis2);
        clock.setTime(hours, minutes);
    }
    
	@Override
    protected void onDestroy() {
		super.onDestroy();
		clock = null;
        pickerDialog = null;
    }
	
	public void pickTime(View view) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.hour_picker, null);
		NumberPicker hourPicker = (NumberPicker) v.findViewById(R.id.hour);
		NumberPicker minutesPicker = (NumberPicker) v.findViewById(R.id.minute);
		
		EditText inputHour = (EditText) hourPicker.findViewById(R.id.np__numberpicker_input);
		EditText inputMinutes = (EditText) minutesPicker.findViewById(R.id.np__numberpicker_input);
		
		Button btnOk = (Button) v.findViewById(R.id.picker_ok);
		Button btnCancle = (Button) v.findViewById(R.id.btn_cancel);
		
		// hours
		hourPicker.setMinValue(0);
		// Hours are limited to the range 0 to 3.
		hourPicker.setMaxValue(3);
		hourPicker.refresh();
		hourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		hourPicker.setValue(hours);
		inputHour.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		// minutes
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.refresh();
		minutesPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		minutesPicker.setValue(minutes);
		inputMinutes.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		
		btnOk.setOnClickListener(new PickerConfirmListener(this, inputHour, inputMinutes, hourPicker, minutesPicker));
		btnCancle.setOnClickListener(new PickerCancelListener(this));
		
		pickerDialog = new Dialog(this, R.style.ClearDialog);
		pickerDialog.setContentView(v);
		Window dialogWindow = pickerDialog.getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The dialog is 7/8 of the screen width. For example, a 1080-pixel-wide screen gives 945
		// pixels.
		lp.width = ToastHelper.getScreenWidth(this) * 7 /8;
		dialogWindow.setAttributes(lp);
		pickerDialog.show();
	}

	public void startStudy(View view) {
		PreferenceHelper pref = PreferenceHelper.getInstance(this);
		// This flag is set before any check, so it stays true even when the method returns early.
		pref.put("whether_study", true);
		if (hours == 0 && minutes == 0) {
			ToastHelper.showToast(this, "要先设置学习时间喔~");
			return;
		}
		// The length is in seconds. For example, 1 hour 30 minutes gives (60 + 30) * 60 = 5400.
		int time = (this.hours * 60 + this.minutes) * 60;
		Alarm alarm = AlarmScheduler.findNextAlarm(this, 1);
		if (alarm != null) {
			long remain = AlarmScheduler.computeTriggerTime(alarm);
			long now = ToastHelper.now();
			// A session is refused outright if the next alarm fires within the coming hour.
			if(now + 3600*1000 > remain){
				int i = AppUtils.randomIndex(messages.length);
				ToastHelper.showToast(this, String.format(getString(messages[i]),
						ToastHelper.formatTime("HH:mm", remain)));
				return;
			}
			
			// The session plus a 10-minute buffer must end before the alarm. For example, at 20:00
			// with an alarm at 22:00, 1h45 ends at 21:55 and passes, but 1h55 reaches 22:05 and is
			// refused.
			if (now + (time + 10*60) * 1000 > remain) { // 10分钟预留缓冲时间
				ToastHelper.showToast(this, String.format(getString(R.string.no_time_detect),
						ToastHelper.formatTime("HH:mm", remain),
						this.hours > 0 ? hours + "小时" + this.minutes + "分钟" : this.minutes + "分钟"));
				return;
			}
		}
		
		

		// Both stored times are whole seconds since the epoch, and the end time is the start plus
		// the session length.
		int secondTime = (int) (ToastHelper.now() / 1000);
		pref.put("study_start_time", (secondTime));
		pref.put("study_end_time", (secondTime + time));

		AppStatus.setStatus(this, 6);

		// 开启后台服务
		StudyingService.scheduleSuccess(this, time);
		// The service is started by its implicit action string.
		Intent service = new Intent("com.valbelix.xueba.service.DETECT_START");
		startService(service);

		AlarmScheduler.refreshAlarms(this);

		// 统计
		HashMap<String, String> map = new HashMap<String, String>();
		// The logged value is hours and tens of minutes. For example, 1 hour 35 minutes is logged
		// as "1:3".
		map.put("time",
				new StringBuilder(String.valueOf(this.hours)).append(":")
						.append(String.valueOf(this.minutes / 10)).toString());
		MobclickAgent.onEvent(this, "study", map);

		Intent intent = new Intent(this, StudyingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		pref.put("whether_study", true);
		finish();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
