/*
 * Answers the QQ login choice dialog shown by authorizeQq. Confirm fetches QQ info and then logs
 * in through the SDK; cancel does the same and then uses web login. Both show the progress dialog
 * first.
 */
package com.valbelix.xueba.ui.login;

import com.valbelix.xueba.util.DialogUtils;

class QqAuthCallback implements DialogUtils.ConfirmListener {
	final LoginActivity activity;
	
	QqAuthCallback(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.showProgress("正在进行QQ授权...");
		activity.fetchQqUserInfo(QqUserInfoCallback.FROM_SDK);
	}

	@Override
	public void onCancel() {
		activity.showProgress("正在进行QQ授权...");
		activity.fetchQqUserInfo(QqUserInfoCallback.FROM_WEB);
	}
}
