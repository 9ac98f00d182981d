/*
 * Confirm-dialog listener that calls requestRelation(1) on the activity when confirmed; cancelling
 * does nothing.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.xueba.util.DialogUtils;

class UserDetailTab1Action implements DialogUtils.ConfirmListener {
	final UserDetailActivity activity;

	UserDetailTab1Action(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		this.activity.requestRelation(1);
	}

	@Override
	public void onCancel() {
	}
}
