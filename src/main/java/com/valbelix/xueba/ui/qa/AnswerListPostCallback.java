/*
 * Handles the result of an adopt post on the answer list. On type 0 or code 7122 it appends any
 * returned answer, schedules an exp update, marks the group adopted and the question solved, then
 * redraws.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

class AnswerListPostCallback implements ApiRequest.ResultCallback {

	final AnswerListActivity activity;
	
	AnswerListPostCallback(AnswerListActivity activity){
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
		// Dismissed first, so the dialog closes on any result.
		DialogUtils.dismissDialog(activity.progressDialog);
		
		// Code 7122 (already adopted) also takes this path; it carries no Answer to append.
		if(result.type == 0 || result.code == 7122){
			if(result.data != null){
				// The single returned answer is wrapped in a one-element list because addItems
				// takes a list.
				List<Answer> answerList = new ArrayList<Answer>(1);
				answerList.add((Answer)result.data);
				activity.adapter.addItems(answerList);
			}

			// 更新经验
			UpdateDataService.scheduleAction(activity, "com.valbelix.xueba.action.UPDATE_EXP", System.currentTimeMillis() + 10000);
			
			// 更新采纳状态，刷新View
			if(activity.qaGroup != null){
				activity.qaGroup.adopted = true;
			}
			// The question is marked solved whether or not qaGroup exists.
			activity.question.solved = true;
			// Runs last so the redraw happens after both adopted and solved have changed.
			activity.refreshViews();
		}
	}

}
