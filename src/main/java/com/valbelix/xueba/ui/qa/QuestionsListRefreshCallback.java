/*
 * Appends the next page to the fragment's question list. During the request, pulling is disabled
 * and the footer, when present, shows loading; both are restored at the end, and a page of at most
 * one item clears hasMore.
 */
package com.valbelix.xueba.ui.qa;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class QuestionsListRefreshCallback implements ApiRequest.ResultCallback {

	final FragmentQuestionsList fragment;
	
	QuestionsListRefreshCallback(FragmentQuestionsList fragment){
		this.fragment = fragment;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart() {
		fragment.pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		// footView can be null, so each footer call is guarded.
		if(fragment.footView != null){
			fragment.footView.showLoading();
		}
	}
	
	public void handleResult(ApiResult result){
		// Restored before the type check, so a failure also turns pulling back on.
		fragment.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		if(fragment.footView != null){
			fragment.footView.hideLoading();
		}
		
		if(result.type == 0){
			List<QaGroup> questions = (List<QaGroup>)result.data;
			fragment.adapter.addItems(questions);
			// Unlike the first load, this path only clears hasMore; a larger page leaves it as it
			// was.
			if(questions.size() <= 1){
				fragment.hasMore = false;
			}
		}else if(result.type == 1){
			ToastHelper.show(fragment.context, R.string.http_request_failed);
		}
	}

}
