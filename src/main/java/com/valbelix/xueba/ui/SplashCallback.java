/*
 * Both choices finish the splash activity; confirming also opens the market right after the finish
 * call.
 */
package com.valbelix.xueba.ui;

import com.valbelix.xueba.util.DialogUtils;

class SplashCallback implements DialogUtils.ConfirmListener {
	private final SplashActivity activity;
	
	SplashCallback(SplashActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.finish();
		activity.openMarket();
	}

	@Override
	public void onCancel() {
		activity.finish();
	}
	
}
