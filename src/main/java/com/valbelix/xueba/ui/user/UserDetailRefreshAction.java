/*
 * Confirm-dialog listener that calls requestFollow(2) on the activity when confirmed; cancelling
 * does nothing.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.xueba.util.DialogUtils;

class UserDetailRefreshAction implements DialogUtils.ConfirmListener {
	final UserDetailActivity activity;

	UserDetailRefreshAction(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		this.activity.requestFollow(2);
	}

	@Override
	public void onCancel() {
	}
}
