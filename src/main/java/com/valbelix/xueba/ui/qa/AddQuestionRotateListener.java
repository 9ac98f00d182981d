/*
 * Animates the category arrow when the select panel reports an expand. If the expand came from a
 * click, it hides the keyboard first.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.view.QaSelectView;

class AddQuestionRotateListener implements QaSelectView.OnExpandListener {

	final AddQuestionActivity activity;
	
	AddQuestionRotateListener(AddQuestionActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onPanelExpanded(boolean fromClick) {
		if(fromClick){
			TextInputHelper.hideKeyboard(activity, activity.contentEdit);
			// Turns the arrow from 0 to 180 degrees over 250 ms. The property name rotation must
			// match a setter on the target view for the animator to have any effect.
			com.nineoldandroids.animation.ObjectAnimator
				.ofFloat(activity.categoryArrow, "rotation", new float[]{0f, 180f})
				.setDuration(250L)
				.start();
		}else{
			// Any expand not caused by a click runs the reverse turn, from 180 back to 0, also
			// over 250 ms.
			com.nineoldandroids.animation.ObjectAnimator
				.ofFloat(activity.categoryArrow, "rotation", new float[]{180f, 0f})
				.setDuration(250L)
				.start();
		}
	}

	/**
	 * Collapse events are ignored, because both arrow turns are driven from onPanelExpanded.
	 */
	@Override
	public void onPanelCollapsed(boolean fromClick) {}

}
