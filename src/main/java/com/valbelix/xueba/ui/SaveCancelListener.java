package com.valbelix.xueba.ui;

import android.content.DialogInterface;

/**
 * "Don't save" in SleepOptionActivity's unsaved-changes dialog: closes without saving.
 */
class SaveCancelListener implements DialogInterface.OnClickListener {
	private final SleepOptionActivity activity;

	SaveCancelListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
