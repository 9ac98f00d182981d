/*
 * Toggles the activity's selectView each time it runs. The field is read at run time, so the view
 * must be set by then.
 */
package com.valbelix.xueba.ui.qa;

class AddQuestionPostRunnable implements Runnable {

	final AddQuestionActivity activity;
	
	AddQuestionPostRunnable(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.selectView.toggle();
	}

}
