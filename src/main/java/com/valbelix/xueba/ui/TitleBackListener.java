package com.valbelix.xueba.ui;

import android.app.Activity;
import android.view.View;

/**
 * Title bar back button: closes the screen. On SleepOptionActivity it first asks, as the back key
 * does, whether changed settings should be saved.
 */
class TitleBackListener implements View.OnClickListener {
	private final Activity activity;

	TitleBackListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity instanceof SleepOptionActivity && ((SleepOptionActivity) activity).confirmDiscard()) {
			return;
		}
		activity.finish();
	}
}
