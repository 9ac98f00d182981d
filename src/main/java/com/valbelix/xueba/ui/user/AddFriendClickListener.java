/*
 * Click handler that opens AddFriendActivity, using the FriendActivity it holds both as the
 * Intent's context and as the starter.
 */
package com.valbelix.xueba.ui.user;

import android.content.Intent;
import android.view.View;

class AddFriendClickListener implements View.OnClickListener {
	final FriendActivity activity;

	AddFriendClickListener(FriendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, AddFriendActivity.class);
		activity.startActivity(i);
	}
}
