/*
 * When run, gives the reply field focus and then shows the keyboard for it.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.util.TextInputHelper;

class AnswerListFocusRunnable implements Runnable {

	final AnswerListActivity activity;
	
	AnswerListFocusRunnable(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Focus is requested before the keyboard is shown so the keyboard attaches to the reply
		// field.
		activity.replyContent.requestFocus();
		TextInputHelper.showKeyboard(activity, activity.replyContent);
	}

}
