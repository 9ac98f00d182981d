/*
 * Copies the switch state straight into the alarm held by SleepOptionActivity; nothing is written
 * to storage or scheduled here.
 */
package com.valbelix.xueba.ui;

import com.valbelix.xueba.view.SwitchButton;

/**
 * SleepOptionActivity's "delay" switch: whether the alarm may be snoozed.
 */
class DelaySwitchListener implements SwitchButton.OnCheckedChangeListener {
	private final SleepOptionActivity activity;

	DelaySwitchListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
		activity.alarm.snoozeEnabled = isChecked;
	}
}
