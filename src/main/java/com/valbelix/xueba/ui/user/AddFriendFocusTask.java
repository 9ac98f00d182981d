/*
 * Runnable that gives focus to the AddFriendActivity's searchInput and then asks TextInputHelper
 * to show the keyboard for that same field.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.xueba.util.TextInputHelper;

class AddFriendFocusTask implements Runnable {
	final AddFriendActivity activity;

	AddFriendFocusTask(AddFriendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.searchInput.requestFocus();
		TextInputHelper.showKeyboard(activity, activity.searchInput);
	}
}
