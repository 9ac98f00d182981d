/*
 * Applies a freshly loaded profile: on success it becomes the activity's user, the account's
 * current user and the locally saved copy, and then the screen is redrawn.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

class MyProfileLoadCallback implements ApiRequest.ResultCallback<ApiResult> {
	final MyProfileActivity activity;
	
	MyProfileLoadCallback(MyProfileActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		
	}

	@Override
	public void onResult(ApiResult result) {
		// A null result or a non-zero type leaves the current user and the display unchanged.
		if(result != null && result.type == 0){
			activity.user = (User)result.data;
			AccountManager.getInstance(activity).setUser(activity.user);
			activity.user.saveLocally(activity);
			// Runs last so the views read the updated user.
			activity.refreshProfile();
		}
	}

}
