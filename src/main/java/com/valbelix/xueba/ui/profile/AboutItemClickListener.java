/*
 * Turns a tap in the share-target dialog into a share of the app, finding the target by the tapped
 * position.
 */
package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

class AboutItemClickListener implements DialogInterface.OnClickListener {
	final AboutActivity activity;
	
	AboutItemClickListener(AboutActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row index; shareAdapter's items must be ShareTarget instances or
		// this cast fails.
		AboutActivity.ShareTarget target = (AboutActivity.ShareTarget) activity.shareAdapter.getItem(which);
		AboutActivity.shareApp(activity, target);
	}

}
