/*
 * Handles the result of a request tied to one question group. The progress dialog shows while it
 * runs, and on type 0 it schedules an exp update, marks that group thanked and redraws the list.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailExpCallback implements ApiRequest.ResultCallback{

	final QuestionDetailActivity activity;
	/**
	 * The group passed at construction is the one marked, so each request needs its own callback.
	 */
	final QaGroup group;
	
	QuestionDetailExpCallback(QuestionDetailActivity activity, QaGroup group){
		this.activity = activity;
		this.group = group;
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
		DialogUtils.dismissDialog(activity.progressDialog);
		
		if(result.type == 0){
			UpdateDataService.scheduleAction(activity, "com.valbelix.xueba.action.UPDATE_EXP", System.currentTimeMillis() + 10000);
			// The exp update above is scheduled ten seconds after now, before the group is
			// changed.
			group.thanked = true;
			// Makes the list rebind its rows so the changed thanked flag can show.
			activity.adapter.notifyDataSetChanged();
		}
	}

}
