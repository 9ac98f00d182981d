/*
 * Delegates to onBtnOk, the same method TitleSaveListener calls, so both buttons share one save
 * path.
 */
package com.valbelix.xueba.ui;

import android.content.DialogInterface;

/**
 * "Save" in SleepOptionActivity's unsaved-changes dialog: saves and closes.
 */
class SaveConfirmListener implements DialogInterface.OnClickListener {
	private final SleepOptionActivity activity;

	SaveConfirmListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.onBtnOk();
	}
}
