/*
 * Answers a confirm dialog. Confirming finishes the add-question activity, and cancelling leaves
 * the screen open.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.util.DialogUtils;

class AddQuestionPromptListener implements DialogUtils.ConfirmListener {

	final AddQuestionActivity activity;
	
	AddQuestionPromptListener(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.finish();
	}

	/**
	 * Left empty so that a cancel keeps the activity as it is.
	 */
	@Override
	public void onCancel() {
		
	}

}
