/*
 * Confirm-dialog listener that calls requestRelation(2) on the activity when confirmed; cancelling
 * does nothing.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.xueba.util.DialogUtils;

class UserDetailTab2Action implements DialogUtils.ConfirmListener {
	final UserDetailActivity activity;

	UserDetailTab2Action(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		this.activity.requestRelation(2);
	}

	@Override
	public void onCancel() {
	}
}
