/*
 * On click, starts the record screen's share image task.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

class RecordRefreshListener implements View.OnClickListener {
	final RecordActivity activity;
	
	RecordRefreshListener(RecordActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// The scroll bar is turned off before the task starts, and nothing here turns it back on.
		activity.scrollView.setVerticalScrollBarEnabled(false);
		activity.startShareImageTask();
	}

}
