/*
 * Handles a full reload of the answer list. On type 0 it passes the answers to the adapter's
 * refresh and redraws the screen, and type 1 shows the request-failed toast.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class AnswerListRefreshCallback implements ApiRequest.ResultCallback{

	final AnswerListActivity activity;
	
	AnswerListRefreshCallback(AnswerListActivity activity){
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
		// j() is called before the type check, so it runs on success and failure alike.
		activity.pullRefreshList.j();
		
		if(result.type == 0){
			activity.adapter.refresh((List<Answer>)result.data);
			// Called after the adapter has the new data, so the redraw follows the reload.
			activity.refreshViews();
		}else if(result.type == 1){
			ToastHelper.show(activity, R.string.http_request_failed);
		}
	}

}
