/*
 * Shows a blocking progress dialog while the logout request runs, then clears local data when it
 * returns.
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.util.DialogUtils;

class SettingLogoutProgressCallback implements ApiRequest.ResultCallback<Void> {
	final SettingActivity activity;
	
	SettingLogoutProgressCallback(SettingActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		// Created once and stored on the activity, so a repeated logout reuses the same dialog.
		if(activity.progressDialog == null){
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog.setMessage("正在退出登录...");
			// Back presses and outside taps cannot close it.
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.setCanceledOnTouchOutside(false);
		}
		
		DialogUtils.showDialog(activity.progressDialog);
	}

	@Override
	public void onResult(Void result) {
		// Void carries no status, so nothing is checked before the local data is cleared.
		activity.clearLocalData();
	}

}
