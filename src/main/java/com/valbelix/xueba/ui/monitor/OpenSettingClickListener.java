/*
 * Click listener that opens MonitorSettingActivity, using the MonitorActivity it holds to build
 * and start the intent.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Intent;
import android.view.View;

class OpenSettingClickListener implements View.OnClickListener {
	final MonitorActivity activity;

	OpenSettingClickListener(MonitorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent(activity, MonitorSettingActivity.class);
		activity.startActivity(it);
	}
}
