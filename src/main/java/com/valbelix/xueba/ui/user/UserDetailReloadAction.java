/*
 * Confirm-dialog listener that calls loadUserStatus on the activity when confirmed; cancelling
 * does nothing.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.xueba.util.DialogUtils;

class UserDetailReloadAction implements DialogUtils.ConfirmListener {
	final UserDetailActivity activity;

	UserDetailReloadAction(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		this.activity.loadUserStatus();
	}

	@Override
	public void onCancel() {
	}
}
