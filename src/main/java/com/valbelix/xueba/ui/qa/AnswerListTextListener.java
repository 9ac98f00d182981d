/*
 * When a verify code is entered, puts it in the pending answer's link field and publishes that
 * answer again. With no pending answer the code is ignored.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.view.VerifyCodeDialog;

class AnswerListTextListener implements VerifyCodeDialog.VerifyCodeListener{

	final AnswerListActivity activity;
	
	AnswerListTextListener(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCodeEntered(String code) {
		if(activity.pendingAnswer != null){
			activity.pendingAnswer.link = code;
			activity.publishAnswer(activity.pendingAnswer);
		}
	}

}
