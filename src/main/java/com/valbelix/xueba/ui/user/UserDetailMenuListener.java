/*
 * Dispatches the user-detail menu choice: item 0 opens the report dialog, item 1 the remove- or
 * add-blacklist dialog depending on the user's blocking flag; other indexes are ignored.
 */
package com.valbelix.xueba.ui.user;

import android.content.DialogInterface;

class UserDetailMenuListener implements DialogInterface.OnClickListener {
	final UserDetailActivity activity;

	UserDetailMenuListener(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			activity.showReportDialog();
			break;

		case 1:
			if(activity.user.blocking){
				activity.showRemoveBlacklistDialog();
			}else{
				activity.showAddBlacklistDialog();
			}
			break;
		}
	}
}
