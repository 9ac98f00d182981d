/*
 * Closes SleepAlarmsActivity when the title bar's back button is clicked, with no confirmation
 * step.
 */
package com.valbelix.xueba.ui;

import android.view.View;

/**
 * Title bar back button of SleepAlarmsActivity.
 */
class AlarmsTitleListener implements View.OnClickListener {
	private final SleepAlarmsActivity activity;

	AlarmsTitleListener(SleepAlarmsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
