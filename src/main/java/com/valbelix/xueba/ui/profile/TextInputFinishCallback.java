/*
 * Confirming this dialog runs the editor's delete-and-finish step and then closes the screen;
 * cancelling does nothing.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.xueba.util.DialogUtils;

class TextInputFinishCallback implements DialogUtils.ConfirmListener {
	final TextInputActivity activity;
	
	TextInputFinishCallback(TextInputActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onConfirm() {
		activity.finishWithDelete();
		// finish is called here as well, after finishWithDelete returns.
		activity.finish();
	}

	@Override
	public void onCancel() {}

}
