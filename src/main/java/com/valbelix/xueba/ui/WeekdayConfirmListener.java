package com.valbelix.xueba.ui;

import android.content.DialogInterface;

/**
 * Confirms SleepOptionActivity's weekday dialog: the ticked days become the alarm's repeat days.
 */
class WeekdayConfirmListener implements DialogInterface.OnClickListener {
	private final SleepOptionActivity activity;

	WeekdayConfirmListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.alarm.daysOfWeek.copyFrom(activity.weekdaySelector);
		activity.weekdayText.setText(activity.alarm.daysOfWeek.describe(activity, true));
	}
}
