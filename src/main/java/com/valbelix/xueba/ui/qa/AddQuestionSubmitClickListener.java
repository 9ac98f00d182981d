/*
 * Sends a click on the submit view to the activity's publish, and holds only a reference to that
 * activity.
 */
package com.valbelix.xueba.ui.qa;

import android.view.View;

class AddQuestionSubmitClickListener implements View.OnClickListener {

	final AddQuestionActivity activity;
	
	AddQuestionSubmitClickListener(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.publish();
	}

}
