package com.valbelix.xueba.ui;

import android.content.DialogInterface;

/**
 * Ticks and unticks a day in SleepOptionActivity's weekday dialog (0 is Monday).
 */
class WeekdayChangeListener implements DialogInterface.OnMultiChoiceClickListener {
	private final SleepOptionActivity activity;

	WeekdayChangeListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		activity.weekdaySelector.setBit(which, isChecked);
	}
}
