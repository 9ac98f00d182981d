/*
 * Reacts to the result of the QQ share started by the sleep-failed screen. On success it stops the
 * countdown ticks, reports the share to QZoneFailedService, starts the monitor service, records
 * the share and returns to main. Errors and cancels only show a toast and leave the countdown
 * running.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.service.QZoneFailedService;

import org.json.JSONObject;

class SleepFailedShareListener implements QqShareManager.ShareListener {
	final SleepFailedActivity activity;

	SleepFailedShareListener(SleepFailedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onComplete2(JSONObject jsonObject) {
		this.activity.handler.removeMessages(0);
		ToastHelper.showToast(this.activity,
				this.activity.getString(R.string.qq_share_ok));
		QZoneFailedService.notifyShared(this.activity);
		MonitorService.requestStart(this.activity);
		this.activity.uploadUser();
		this.activity.finishToMain();
	}

	@Override
	public void onError2() {
		ToastHelper.showToast(this.activity,
				this.activity.getString(R.string.qq_share_error));
	}

	@Override
	public void onCancel2() {
		ToastHelper.showToast(this.activity,
				this.activity.getString(R.string.qq_share_cancel));
	}
}
