/*
 * Click listener that hands the click straight to the guide activity's goBack method.
 */
package com.valbelix.xueba.ui;

import android.view.View;

class GuideGradeClickListener implements View.OnClickListener {
	private final GuideGradeActivity activity;
	
	GuideGradeClickListener(GuideGradeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.goBack();
	}
}
