/*
 * Handles a fresh load of the fragment's question list. After calling j(), on type 0 it refreshes
 * the adapter, sets hasMore from the page size and updates the empty text; type 1 shows the failed
 * toast.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class QuestionsListLoadCallback implements ApiRequest.ResultCallback {

	final FragmentQuestionsList fragment;
	
	QuestionsListLoadCallback(FragmentQuestionsList fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onResult(Object result) {
		handleResult((ApiResult)result);
	}

	@Override
	public void onStart() {
		
	}
	
	public void handleResult(ApiResult result){
		fragment.pullToRefreshList.j();
		
		if(result.type == 0){
			List<QaGroup> questions = (List<QaGroup>)result.data;
			fragment.adapter.refresh(questions);
			// A page of 0 or 1 items sets hasMore to false, and 2 or more sets it to true.
			if(questions.size() <= 1){
				fragment.hasMore = false;
			}else{
				fragment.hasMore = true;
			}
			// Runs after the adapter refresh, so the empty text is set after the new data.
			fragment.updateEmptyText();
		}else if(result.type == 1){
			ToastHelper.show(fragment.context, R.string.http_request_failed);
		}
	}

}
