/*
 * Drives the debug screen's API switch: a blocking progress dialog appears when the request
 * starts, and cached data is cleared and the user logged out when it returns.
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.util.DialogUtils;

class DebugApiSwitchCallback implements ApiRequest.ResultCallback<Void> {
	final DebugActivity activity;
	
	DebugApiSwitchCallback(DebugActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		// Built once and kept on the activity, so later switches reuse the same dialog.
		if(activity.progressDialog == null){
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog.setMessage("正在切换Api...");
			// Neither back nor an outside tap closes it; it stays until other activity code
			// dismisses it.
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.setCanceledOnTouchOutside(false);
		}
		
		DialogUtils.showDialog(activity.progressDialog);
	}

	@Override
	public void onResult(Void result) {
		// Void carries no status, so nothing is checked first.
		activity.clearCacheAndLogout();
	}

}
