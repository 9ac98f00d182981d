/*
 * Click listener whose only action is to dismiss the dialog supplied at construction.
 */
package com.valbelix.xueba.ui;

import android.app.Dialog;
import android.view.View;

class MainDismissListener implements View.OnClickListener {
	private final MainActivity activity;
	private final Dialog dialog;
	
	MainDismissListener(MainActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
	
}
