/*
 * Confirming the logout dialog calls the settings screen's logout; cancelling does nothing.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.xueba.util.DialogUtils;

class SettingLogoutCallback implements DialogUtils.ConfirmListener {
	final SettingActivity activity;
	
	SettingLogoutCallback(SettingActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.logout();
	}

	@Override
	public void onCancel() {}

}
