/*
 * Shows the user the outcome of an update check: an update dialog when the check reports a new
 * version, otherwise a toast.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

class AboutUpdateListener implements UmengUpdateListener {
	final AboutActivity activity;
	
	AboutUpdateListener(AboutActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// Only statuses 0, 1 and 3 are handled; any other status returns with no feedback at all.
		switch (updateStatus) {
		case 0:
			// updateInfo is passed on unchanged to build the dialog.
			UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
			break;
		case 1:
			ToastHelper.showToast(activity, R.string.about_newest_version);
			break;
		case 3: 
			ToastHelper.showToast(activity, R.string.about_bad_network);
			break;
		}
	}
}
