/*
 * On dialog confirm, asks the adapter to unfollow the post's author with requestAction(2); cancel
 * does nothing.
 */
package com.valbelix.xueba.adapter;

import com.valbelix.xueba.util.DialogUtils;

class FollowDialogCallback implements DialogUtils.ConfirmListener {
	final CommentAdapter adapter;

	FollowDialogCallback(CommentAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onConfirm() {
		adapter.requestAction(2);
	}

	@Override
	public void onCancel() {
	}
}
