/*
 * When a verify code is entered, stores it in the pending request's link field and restarts
 * publishing with that request.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.view.VerifyCodeDialog;

class AddQuestionTextListener implements VerifyCodeDialog.VerifyCodeListener{

	final AddQuestionActivity activity;
	
	AddQuestionTextListener(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCodeEntered(String code) {
		// With no pending request the code is dropped and nothing is published.
		if(activity.pendingRequest != null){
			activity.pendingRequest.link = code;
			activity.startPublish(activity.pendingRequest);
		}
	}

}
