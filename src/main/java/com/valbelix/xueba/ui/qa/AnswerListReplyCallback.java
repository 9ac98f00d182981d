/*
 * Handles the result of posting a reply. The progress dialog shows while it runs, and on type 0
 * the returned answer is appended, the ask-adopt state is set and the screen redraws.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

class AnswerListReplyCallback implements ApiRequest.ResultCallback{

	final AnswerListActivity activity;
	
	AnswerListReplyCallback(AnswerListActivity activity){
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
		DialogUtils.dismissDialog(activity.progressDialog);
		
		if(result.type == 0){
			// The result's data is cast to Answer and wrapped in a one-element list for addItems.
			List<Answer> answerList = new ArrayList<Answer>(1);
			answerList.add((Answer)result.data);
			activity.adapter.addItems(answerList);
			// 更新采纳状态，刷新View
			if(activity.qaGroup != null){
				activity.qaGroup.askedAdopt = true;
			}
			// Set whether or not qaGroup exists, and before refreshViews, so the redraw runs after
			// both flags change.
			activity.skipAskAdopt = true;
			activity.refreshViews();
		}
	}

}
