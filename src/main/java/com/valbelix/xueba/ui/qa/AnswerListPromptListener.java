/*
 * On confirm, reloads the question group through the activity's loadQaGroup. Cancel does nothing.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.util.DialogUtils;

class AnswerListPromptListener implements DialogUtils.ConfirmListener{

	final AnswerListActivity activity;
	
	AnswerListPromptListener(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.loadQaGroup();
	}

	@Override
	public void onCancel() {
		
	}

}
