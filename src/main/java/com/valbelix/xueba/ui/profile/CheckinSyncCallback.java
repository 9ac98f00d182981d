/*
 * Score-sync counterpart of the record callback: it sets the activity's score flags, then asks it
 * to finish if every sync is done.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;

class CheckinSyncCallback implements ApiRequest.ResultCallback<ApiResult> {
	final CheckinActivity activity;
	
	CheckinSyncCallback(CheckinActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		
	}

	@Override
	public void onResult(ApiResult result) {
		// Set first so the completion check counts this request even on failure; only result type
		// 0 is success.
		activity.scoreSyncIdle = true;
		if(result.type == 0){
			activity.scoreSyncSucceeded = true;
		}else{
			activity.scoreSyncSucceeded = false;
		}
		activity.finishSyncIfDone();
	}
}
