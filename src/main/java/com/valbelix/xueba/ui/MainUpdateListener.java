/*
 * Reacts to the update check: status 0 shows the update dialog for the returned update info, and
 * every other status is ignored.
 */
package com.valbelix.xueba.ui;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

class MainUpdateListener implements UmengUpdateListener {
	private final MainActivity activity;
	
	MainUpdateListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onUpdateReturned(int status, UpdateResponse updateInfo) {
		switch (status) {
		case 0: // has update
			UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
			break;
		default:
			break;
		}
	}
	
}
