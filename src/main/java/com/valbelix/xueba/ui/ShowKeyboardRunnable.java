/*
 * Focuses activity.input before asking InputMethodManager to show the keyboard, because
 * showSoftInput works on a view that has focus. If the service lookup returns null, the field is
 * only focused.
 */
package com.valbelix.xueba.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens the soft keyboard on EditUsernameActivity's input field.
 */
class ShowKeyboardRunnable implements Runnable {
	private final EditUsernameActivity activity;

	ShowKeyboardRunnable(EditUsernameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.input.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(activity.input, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
