/*
 * Finishes the ProfileTask started by fetchQqUserInfo and then starts QQ login. type records the
 * chosen route: FROM_WEB goes to authorizeQqWithWeb, and any other value goes to SDK login
 * reporting to activity.qqListener. A result whose type is 0 supplies the QQ app id first; any
 * other result keeps the current id, and login still proceeds.
 */
package com.valbelix.xueba.ui.login;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.entity.QqInfo;
import com.valbelix.xueba.request.loader.ApiResult;

class QqUserInfoCallback implements ApiRequest.ResultCallback {
    final LoginActivity activity;
    final int type;
    
    static final int FROM_SDK = 1;
    static final int FROM_WEB = 2;
    
    QqUserInfoCallback(LoginActivity activity, int type) {
    	this.activity = activity;
    	this.type = type;
    }
    
	@Override
	public void onResult(Object object) {
		onQqUserInfoResult((ApiResult) object);
	}

	@Override
	public void onStart() {
	}

	public void onQqUserInfoResult(ApiResult result) {
		if (result.type == 0) {
			QqInfo qqInfo = (QqInfo) result.data;
			QqShareManager.getInstance(activity).setAppId(qqInfo.qqOpenId);
		}
		
		if(type == FROM_WEB) {
			activity.authorizeQqWithWeb();
		} else {
			QqShareManager.getInstance(activity).login(activity, activity.qqListener);
		}
	}
}
