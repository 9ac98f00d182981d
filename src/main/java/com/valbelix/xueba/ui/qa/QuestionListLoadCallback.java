/*
 * Handles a reload of the question list. After calling j() on the list, on type 0 it updates the
 * header and unread count, refreshes the adapter with the loaded groups plus the top questions,
 * and broadcasts a message refresh when the followed count is positive.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class QuestionListLoadCallback implements ApiRequest.ResultCallback{

	final QuestionListActivity activity;
	
	QuestionListLoadCallback(QuestionListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@Override
	public void onStart() {
		
	}
	
	public void handleResult(ApiResult result){
		// Called before the type check, so it runs whatever the result.
		activity.pullListView.j();
		
		if(result.type == 0){
			activity.updateHeader();
			activity.updateUnreadCount();
			activity.adapter.refresh((List<QaGroup>)result.data, activity.getTopQuestions());
			
			// The broadcast is sent only when the followed count is above zero, and
			// LocalBroadcastManager keeps it within this app.
			if(MessageCountManager.getInstance(activity).getCountWithFollow() > 0){
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.valbelix.xueba.action.br.REFRESH_MSG"));
			}
		}else if(result.type == 1){
			// Type 1 shows the request-failed toast; other non-zero types do nothing more.
			ToastHelper.show(activity, R.string.http_request_failed);
		}
	}

}
