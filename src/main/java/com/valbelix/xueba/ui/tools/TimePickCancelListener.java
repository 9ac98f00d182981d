package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel in JianKangOptionActivity's time picker: closes it and changes nothing.
 */
class TimePickCancelListener implements View.OnClickListener {
	final JianKangOptionActivity activity;
	final Dialog dialog;

	TimePickCancelListener(JianKangOptionActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
