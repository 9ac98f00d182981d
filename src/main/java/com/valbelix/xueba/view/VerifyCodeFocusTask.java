/*
 * Runnable posted by VerifyCodeDialog.showCode after the dialog shows: it focuses the code field
 * and opens the keyboard, and the cast needs an Activity context.
 */
package com.valbelix.xueba.view;

import android.app.Activity;

import com.valbelix.xueba.util.TextInputHelper;

class VerifyCodeFocusTask implements Runnable{
	
	final VerifyCodeDialog dialog;
	
	VerifyCodeFocusTask(VerifyCodeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.codeInput.requestFocus();
		TextInputHelper.showKeyboard((Activity)dialog.context, dialog.codeInput);
	}
}
