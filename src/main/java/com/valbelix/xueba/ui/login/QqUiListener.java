/*
 * Handles QQ SDK login results passed back through LoginActivity.onActivityResult. A complete
 * response must be a non-empty JSONObject with access_token, expires_in and openid; the session is
 * then saved and the server login starts. An SDK error falls back to web login with
 * SsoAuthCallback, while a cancel or bad response only shows a toast and dismisses the dialog.
 */
package com.valbelix.xueba.ui.login;

import android.text.TextUtils;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.util.DialogUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class QqUiListener implements IUiListener {
	final LoginActivity activity;
	QqUiListener(LoginActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onComplete(Object response) {
		if(response == null) {
			ToastHelper.show(activity, "授权失败");
			DialogUtils.dismissDialog(activity.progressDialog);
			return;
		}
		
		JSONObject obj = (JSONObject) response;
		if(obj != null && obj.length() == 0) {
			ToastHelper.show(activity, "授权失败");
			DialogUtils.dismissDialog(activity.progressDialog);
			return;
		}
		
		String authToken = obj.optString("access_token");
		String expire = obj.optString("expires_in");
		String openid = obj.optString("openid");
		if(!TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(expire) && !TextUtils.isEmpty(openid)) {
			// expires_in arrives as a string of seconds, so "3600" saves an expiry of now plus
			// 3,600,000 ms, while the raw string goes to startLoginTask. A non-numeric value makes
			// Long.valueOf throw NumberFormatException.
			long expires = System.currentTimeMillis() + (Long.valueOf(expire) * 1000);
			QqShareManager qzoneManager = QqShareManager.getInstance(activity);
        	qzoneManager.saveSession(activity, authToken, expires, openid);
        	
        	// The progress dialog stays up here; LoginResultCallback dismisses it when the server
        	// login ends.
        	activity.startLoginTask(authToken, "qq", expire, openid);
		} else {
			ToastHelper.show(activity, "授权失败");
			DialogUtils.dismissDialog(activity.progressDialog);
		}
	}

	@Override
	public void onError(UiError error) {
		QqShareManager.getInstance(activity).loginViaWebView(activity, activity.new SsoAuthCallback());
		ToastHelper.show(activity, "授权失败，用网页登录试试");
		DialogUtils.dismissDialog(activity.progressDialog);
	}

	@Override
	public void onCancel() {
		ToastHelper.show(activity, "授权取消");
		DialogUtils.dismissDialog(activity.progressDialog);
	}
}
