/*
 * Loads the next page of questions. While the request runs, pulling is disabled and the footer
 * shows loading; when it ends both are restored and a type 0 page is appended.
 */
package com.valbelix.xueba.ui.qa;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class QuestionListMoreCallback implements ApiRequest.ResultCallback{

	final QuestionListActivity activity;
	
	QuestionListMoreCallback(QuestionListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		activity.pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
		activity.footerView.showLoading();
	}
	
	public void handleResult(ApiResult result){
		// Pull mode and footer are restored before the type check, so a failed request also leaves
		// the list usable.
		activity.pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		activity.footerView.hideLoading();
		
		if(result.type == 0){
			activity.adapter.addItems((List<QaGroup>)result.data);
		}else if(result.type == 1){
			// Type 1 shows the request-failed toast, and any other type appends nothing.
			ToastHelper.show(activity, R.string.http_request_failed);
		}
	}

}
