/*
 * Answers the text editor's confirm dialog: confirming saves the text, and cancelling closes the
 * screen without saving here.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.xueba.util.DialogUtils;

class TextInputCallback implements DialogUtils.ConfirmListener {
	final TextInputActivity activity;
	
	TextInputCallback(TextInputActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.saveText();
	}

	@Override
	public void onCancel() {
		activity.finish();
	}

}
