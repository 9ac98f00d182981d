/*
 * Handles the result of a request from the answer list screen. A progress dialog shows while it
 * runs, and on type 0 the code schedules an exp update, marks the group thanked and redraws.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.util.DialogUtils;

class AnswerListLoadCallback implements ApiRequest.ResultCallback {

	final AnswerListActivity activity;
	
	AnswerListLoadCallback(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@Override
	public void onStart() {
		DialogUtils.showDialog(activity.progressDialog);
	}
	
	public void handleResult(ApiResult result){
		// Dismissed before the type check, so the dialog closes whatever the result.
		DialogUtils.dismissDialog(activity.progressDialog);
		
		if(result.type == 0){
			// The exp update is scheduled 10000 ms, ten seconds, after the current time.
			UpdateDataService.scheduleAction(activity, "com.valbelix.xueba.action.UPDATE_EXP", System.currentTimeMillis() + 10000);
			// qaGroup may be null, in which case only the views are refreshed.
			if(activity.qaGroup != null){
				activity.qaGroup.thanked = true;
			}
			activity.refreshViews();
		}
	}

}
