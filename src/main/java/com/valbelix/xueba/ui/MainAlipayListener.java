/*
 * Click listener that opens the payment activity from the main activity and then dismisses the
 * dialog it was built with.
 */
package com.valbelix.xueba.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class MainAlipayListener implements View.OnClickListener {
	private final MainActivity activity;
	private final Dialog dialog;
	
	MainAlipayListener(MainActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, AlipayActivity.class);
		activity.startActivity(intent);
		dialog.dismiss();
	}
	
}
