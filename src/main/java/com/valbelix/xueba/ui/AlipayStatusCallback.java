/*
 * After a status request, reloads the cached balance on the activity only when the request
 * succeeded (type 0), then updates the payment views in every case.
 */
package com.valbelix.xueba.ui;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class AlipayStatusCallback implements ApiRequest.ResultCallback {
	private final AlipayActivity activity;
	
	AlipayStatusCallback(AlipayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object result) {
		onResult((ApiResult) result);
	}

	@Override
	public void onPreExecute() {
		
	}

	public void onResult(ApiResult apiResult) {
		// 0表示请求成功
		if(apiResult.type == 0)
			activity.loadCachedMoney();
		activity.updatePayViews();
	}
	
}
