/*
 * Inverts the hint list's switchButton on each click of the attached view.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

class HintListToggleListener implements View.OnClickListener {
	final HintListActivity activity;
	
	HintListToggleListener(HintListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// switchButton must be set on the activity before the first click.
		activity.switchButton.setChecked(!activity.switchButton.isChecked());
	}

}
