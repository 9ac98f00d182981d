/*
 * Saves the state of the background switch as a boolean preference each time the switch changes.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.view.SwitchButton;

class HintBackgroundSwitchListener implements SwitchButton.OnCheckedChangeListener {
	final HintBackgroundActivity activity;
	
	HintBackgroundSwitchListener(HintBackgroundActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged(SwitchButton button, boolean checked) {
		// Code that reads this setting must use the same "my_background" key.
		PreferenceHelper.getInstance(activity).putBoolean("my_background", checked);
	}

}
