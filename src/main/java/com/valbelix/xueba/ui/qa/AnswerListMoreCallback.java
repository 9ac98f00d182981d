/*
 * Loads a further page of answers. Pulling is disabled while the request runs and set back to
 * PULL_FROM_START when it ends, and a type 0 page is appended to the adapter.
 */
package com.valbelix.xueba.ui.qa;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class AnswerListMoreCallback implements ApiRequest.ResultCallback{

	final AnswerListActivity activity;
	
	AnswerListMoreCallback(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		// Disabling the pull stops a pull-to-refresh from starting while the next page is loading.
		activity.pullRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	public void handleResult(ApiResult result){
		// Restored before the type check, so a failed request also turns pulling back on.
		activity.pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		if(result.type == 0){
			activity.adapter.addItems((List<Answer>)result.data);
		}else if(result.type == 1){
			// Type 1 shows the request-failed toast. Any other non-zero type changes nothing else.
			ToastHelper.show(activity, R.string.http_request_failed);
		}
	}

}
