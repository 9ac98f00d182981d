/*
 * When run, focuses the editor's text field and then opens the soft keyboard for it.
 */
package com.valbelix.xueba.ui.profile;

import com.valbelix.xueba.util.TextInputHelper;

class TextInputFocusTask implements Runnable {
	final TextInputActivity activity;
	
	TextInputFocusTask(TextInputActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Focus comes first so the keyboard attaches to this field.
		activity.editText.requestFocus();
		TextInputHelper.showKeyboard(activity, activity.editText);
	}

}
