/*
 * Stores the on/off state of a hint list's switch in a preference picked by the activity's
 * hintType.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.view.SwitchButton;

class HintListSwitchListener implements SwitchButton.OnCheckedChangeListener {
	final HintListActivity activity;
	
	HintListSwitchListener(HintListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged(SwitchButton button, boolean checked) {
		// Types 0, 1, 2 and 5 each have their own key; any other type, such as 3 or 4, is not
		// saved. Example: hintType 1 with the switch turned off sets boolean_custom_getup to
		// false.
		switch (activity.hintType) {
		case 0:
			PreferenceHelper.getInstance(activity).putBoolean("boolean_custom_sleep", checked);
			break;
		case 1:
			PreferenceHelper.getInstance(activity).putBoolean("boolean_custom_getup", checked);
			break;
		case 2:
			PreferenceHelper.getInstance(activity).putBoolean("boolean_custom_study", checked);
			break;
		case 5:
			PreferenceHelper.getInstance(activity).putBoolean("boolean_custom_notif", checked);
			break;
		}
	}

}
