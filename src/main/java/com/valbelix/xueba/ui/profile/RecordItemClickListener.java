/*
 * Shares the record screen to the share target the user taps in a dialog, found by its row
 * position.
 */
package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

class RecordItemClickListener implements DialogInterface.OnClickListener {
	final RecordActivity activity;
	
	RecordItemClickListener(RecordActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// shareAdapter's items must be AboutActivity.ShareTarget, the same type the about screen
		// uses.
		AboutActivity.ShareTarget target = (AboutActivity.ShareTarget) activity.shareAdapter.getItem(which);
		activity.shareTo(activity, target);
	}

}
