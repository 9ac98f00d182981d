/*
 * Listener for a two-choice dialog: confirming opens the rating dialog on the main activity, and
 * cancelling opens the suggestion dialog instead.
 */
package com.valbelix.xueba.ui;

import com.valbelix.xueba.util.DialogUtils;

class MainActionCallback implements DialogUtils.ConfirmListener {
	private final MainActivity activity;
	
	MainActionCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.showRateDialog();
	}

	@Override
	public void onCancel() {
		activity.showSuggestDialog();
	}
	
}
