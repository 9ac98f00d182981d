/*
 * Records the outcome of the check-in screen's record sync request, then lets the activity decide
 * whether every sync has finished.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class CheckinResultCallback implements ApiRequest.ResultCallback<ApiResult> {
	final CheckinActivity activity;
	
	CheckinResultCallback(CheckinActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		
	}

	@Override
	public void onResult(ApiResult result) {
		// Set before the completion check, so this request counts as done whether it succeeded or
		// not.
		activity.recordSyncIdle = true;
		// Any non-zero result type counts as failure.
		if(result.type == 0){
			activity.recordSyncSucceeded = true;
		}else{
			activity.recordSyncSucceeded = false;
		}
		activity.finishSyncIfDone();
	}
}
