package com.valbelix.xueba.ui.tools;

import android.view.View;

import com.valbelix.xueba.entity.Alarm;

/**
 * A row's time on JianKangOptionActivity: opens the time picker for that alarm.
 */
class AlarmTimeClickListener implements View.OnClickListener {
	final JianKangOptionActivity activity;
	final Alarm alarm;

	AlarmTimeClickListener(JianKangOptionActivity activity, Alarm alarm) {
		this.activity = activity;
		this.alarm = alarm;
	}

	@Override
	public void onClick(View v) {
		activity.showTimePicker(alarm);
	}
}
