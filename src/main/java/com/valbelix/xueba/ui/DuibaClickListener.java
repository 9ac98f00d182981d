/*
 * Click listener that asks the owning activity to close itself, passing the activity in as the
 * argument.
 */
package com.valbelix.xueba.ui;

import android.view.View;

class DuibaClickListener implements View.OnClickListener {
	private final DuibaActivity activity;
	
	DuibaClickListener(DuibaActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.closeActivity(activity);
	}
	
}
