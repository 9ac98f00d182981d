/*
 * Receives an API result, casts it to ApiResult and asks the activity to show the money display
 * only when the result type is 0. Other types and the start event do nothing.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class MakeMoneyTaskCallback implements ApiRequest.ResultCallback {
	final MakeMoneyActivity activity;

	MakeMoneyTaskCallback(MakeMoneyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
	}

	public void handleResult(ApiResult result) {
		int type = result.type;
		if (type == 0) {
			this.activity.showMoney();
		}
	}

	@Override
	public void onResult(Object object) {
		// A result object of any other class would throw ClassCastException at this cast.
		ApiResult result = (ApiResult) object;
		handleResult(result);
	}
}
