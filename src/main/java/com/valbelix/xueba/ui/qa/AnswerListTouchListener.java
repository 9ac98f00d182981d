/*
 * On any touch of the attached view, closes the emotion picker if it is visible and returns focus
 * to the reply field.
 */
package com.valbelix.xueba.ui.qa;

import android.view.MotionEvent;
import android.view.View;

class AnswerListTouchListener implements View.OnTouchListener{

	final AnswerListActivity activity;
	
	AnswerListTouchListener(AnswerListActivity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(activity.emotionPicker.getVisibility() == View.VISIBLE){
			activity.replyContent.requestFocus();
			activity.emotionPicker.hide();
		}
		// Returning false leaves the event unconsumed, so the view still gets its normal touch
		// handling.
		return false;
	}

}
