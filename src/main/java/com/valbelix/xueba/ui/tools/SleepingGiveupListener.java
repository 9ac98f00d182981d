/*
 * Confirming the give-up dialog runs the sleeping screen's failure flow, while cancelling leaves
 * the session as it was.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.util.DialogUtils;

class SleepingGiveupListener implements DialogUtils.ConfirmListener {
	final SleepingActivity activity;

	SleepingGiveupListener(SleepingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		this.activity.launchSleepFailed();
	}

	@Override
	public void onCancel() {
	}
}
