package com.valbelix.xueba.ui;

import android.content.DialogInterface;

import com.valbelix.xueba.util.AlarmScheduler;

/**
 * Confirms SleepOptionActivity's delete dialog: removes the alarm and closes the screen.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
	private final SleepOptionActivity activity;

	DeleteConfirmListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlarmScheduler.deleteAlarm(activity, activity.alarm.alarmId);
		activity.finish();
	}
}
