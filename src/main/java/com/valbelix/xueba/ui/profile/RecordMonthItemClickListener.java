/*
 * Shares the monthly record screen to the target tapped in a dialog, using the same row-position
 * lookup as the record screen.
 */
package com.valbelix.xueba.ui.profile;

import android.content.DialogInterface;

class RecordMonthItemClickListener implements DialogInterface.OnClickListener {
	final RecordMonthActivity activity;
	
	RecordMonthItemClickListener(RecordMonthActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// shareAdapter's items must be ShareTarget instances or this cast fails.
		AboutActivity.ShareTarget target = (AboutActivity.ShareTarget) activity.shareAdapter.getItem(which);
		activity.shareToApp(activity, target);
	}

}
