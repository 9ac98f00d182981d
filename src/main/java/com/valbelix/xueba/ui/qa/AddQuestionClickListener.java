/*
 * Forwards any click on the view it is attached to into the activity's tryClose, and keeps no
 * state of its own.
 */
package com.valbelix.xueba.ui.qa;

import android.view.View;

class AddQuestionClickListener implements View.OnClickListener {

	final AddQuestionActivity activity;
	
	AddQuestionClickListener(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.tryClose();
	}

}
