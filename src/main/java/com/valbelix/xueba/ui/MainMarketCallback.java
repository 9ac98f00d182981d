/*
 * Confirming the dialog opens this app's own listing through a market URI intent, showing a toast
 * if launching fails; cancelling does nothing.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.net.Uri;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.DialogUtils;

class MainMarketCallback implements DialogUtils.ConfirmListener {
	private final MainActivity activity;
	
	MainMarketCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		try {
			Uri uri = Uri.parse(String.format("market://details?id=%s", activity.getPackageName()));
		    Intent intent = new Intent();
		    intent.setData(uri);
		    activity.startActivity(intent);
		} catch (Exception e) {
			// Reached when startActivity throws, such as when no installed app handles the market
			// URI.
			ToastHelper.showToast(activity, R.string.about_no_app_market);
		}
	}

	@Override
	public void onCancel() {
		// no-op
	}
	
}
