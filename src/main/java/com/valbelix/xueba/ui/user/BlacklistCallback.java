/*
 * Handles the reply to a blacklist add or remove request for UserDetailActivity: a progress
 * indicator shows when it starts, then the result dismisses it and updates the user's flags and a
 * toast.
 */
package com.valbelix.xueba.ui.user;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class BlacklistCallback implements ApiRequest.ResultCallback {
	final UserDetailActivity activity;
	/**
	 * 1 means the request added the user to the blacklist; any other value is handled as removal.
	 */
	final int type;
	
	BlacklistCallback(UserDetailActivity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	@Override
	public void onStart() {
		this.activity.showProgress();
	}

	@Override
	public void onResult(Object result) {
		handleResult((ApiResult) result);
	}
	
	public void handleResult(ApiResult result){
		DialogUtils.dismissDialog(this.activity.progressDialog);
		// Type 0 is handled as success and 1 as failure; any other type only dismisses the dialog.
		if (result.type == 0) {
			if (type == 1) {
				this.activity.user.blocking = true;
				this.activity.user.following = false;
				this.activity.user.followMe = false;
				this.activity.bindFollowButton();
				ToastHelper.show(this.activity, "加入黑名单成功");
			} else {
				this.activity.user.blocking = false;
				ToastHelper.show(this.activity, "移出黑名单成功");
			}
		} else if (result.type == 1) {
			ToastHelper.show(this.activity, "请求失败");
		}
	}
}
