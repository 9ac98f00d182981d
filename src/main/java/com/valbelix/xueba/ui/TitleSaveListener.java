/*
 * Delegates to onBtnOk, the same method the unsaved-changes dialog's save button calls.
 */
package com.valbelix.xueba.ui;

import android.view.View;

/**
 * Title bar save button of SleepOptionActivity.
 */
class TitleSaveListener implements View.OnClickListener {
	private final SleepOptionActivity activity;

	TitleSaveListener(SleepOptionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBtnOk();
	}
}
