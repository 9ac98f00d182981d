package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.view.View;

import com.valbelix.common.lib.numberpicker.TimePicker;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.AlarmScheduler;

/**
 * OK in JianKangOptionActivity's time picker: stores the picked time on the alarm, re-arms and
 * redraws the rows.
 */
class TimePickConfirmListener implements View.OnClickListener {
	final JianKangOptionActivity activity;
	final TimePicker picker;
	final Alarm alarm;
	final Dialog dialog;

	TimePickConfirmListener(JianKangOptionActivity activity, TimePicker picker, Alarm alarm, Dialog dialog) {
		this.activity = activity;
		this.picker = picker;
		this.alarm = alarm;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Drop focus from a field still being edited so its value is committed before reading.
		View focused = picker.getFocusedChild();
		if (focused != null) {
			focused.clearFocus();
		}
		alarm.hour = picker.getCurrentHour();
		alarm.minute = picker.getCurrentMinute();
		AlarmScheduler.setAlarm(activity, alarm);
		dialog.dismiss();
		activity.loadAlarms();
	}
}
