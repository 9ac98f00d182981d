/*
 * Handles the reply to a follow toggle: on a non-null result of type 0 it flips the user's
 * following flag, then rebinds the follow button and user info; otherwise nothing changes.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class FollowToggleCallback implements ApiRequest.ResultCallback {
	final UserDetailActivity activity;

	FollowToggleCallback(UserDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResult(Object result) {
		handleResult((ApiResult) result);
	}
	
	public void handleResult(ApiResult result){
		if (result != null && result.type == 0) {
			this.activity.user.following = !this.activity.user.following;
			this.activity.bindFollowButton();
			this.activity.bindUserInfo();
		}
	}
}
