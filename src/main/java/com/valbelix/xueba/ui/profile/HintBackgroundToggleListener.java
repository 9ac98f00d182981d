/*
 * Flips the activity's background switch to its opposite state whenever the attached view is
 * clicked.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;

class HintBackgroundToggleListener implements View.OnClickListener {
	final HintBackgroundActivity activity;
	
	HintBackgroundToggleListener(HintBackgroundActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// bgSwitch must already be set on the activity before the first click.
		activity.bgSwitch.setChecked(!activity.bgSwitch.isChecked());
	}

}
