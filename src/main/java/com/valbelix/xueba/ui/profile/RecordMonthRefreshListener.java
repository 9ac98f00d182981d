/*
 * Each click of the attached view asks the month screen to share its chart; the clicked view
 * itself is not used.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

class RecordMonthRefreshListener implements View.OnClickListener {
	final RecordMonthActivity activity;
	
	RecordMonthRefreshListener(RecordMonthActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.shareChart();
	}

}
