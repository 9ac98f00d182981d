/*
 * On a non-null result of type 0, clears the stored follow count through MessageCountManager and
 * announces it with a local broadcast of the REFRESH_MSG action; anything else does nothing.
 */
package com.valbelix.xueba.ui.user;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.request.loader.ApiResult;

class FollowerRefreshCallback implements ApiRequest.ResultCallback {
	final FragmentFollower follower;

	FollowerRefreshCallback(FragmentFollower follower) {
		this.follower = follower;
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
			MessageCountManager.getInstance(follower.context2).setFollowCount(0, true);
			Intent i = new Intent("com.valbelix.xueba.action.br.REFRESH_MSG");
			// LocalBroadcastManager delivers this only to receivers registered in the same app.
			LocalBroadcastManager.getInstance(follower.context2).sendBroadcast(i);
		}
	}
}
