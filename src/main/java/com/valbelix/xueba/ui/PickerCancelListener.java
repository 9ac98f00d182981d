/*
 * Dismisses the study length dialog without reading the pickers, so HomeActivity's hours, minutes
 * and clock keep their values.
 */
package com.valbelix.xueba.ui;

import android.view.View;

/**
 * Cancel in HomeActivity's study length dialog.
 */
class PickerCancelListener implements View.OnClickListener {
	private final HomeActivity activity;

	PickerCancelListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.pickerDialog.dismiss();
	}
}
