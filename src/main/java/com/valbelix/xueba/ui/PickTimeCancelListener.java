/*
 * Dismisses the time dialog without reading the pickers, so the stored and displayed notification
 * time stay unchanged.
 */
package com.valbelix.xueba.ui;

import android.view.View;

/**
 * Cancel in NotifSettingActivity's time dialog.
 */
class PickTimeCancelListener implements View.OnClickListener {
	private final NotifSettingActivity activity;

	PickTimeCancelListener(NotifSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.pickerDialog.dismiss();
	}
}
