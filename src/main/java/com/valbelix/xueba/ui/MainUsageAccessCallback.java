/*
 * Confirming opens the system usage-access settings screen by its action string in a new task;
 * cancelling does nothing.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;

import com.valbelix.xueba.util.DialogUtils;

class MainUsageAccessCallback implements DialogUtils.ConfirmListener {
	private final MainActivity activity;
	
	MainUsageAccessCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		Intent i = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}
	
	@Override
	public void onCancel() {
		
	}
	
}
