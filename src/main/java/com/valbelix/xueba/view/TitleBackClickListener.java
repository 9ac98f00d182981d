/*
 * Back button handler: finishes the hosting Activity when the title view's context is one; with
 * any other context the tap does nothing.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.view.View;

class TitleBackClickListener implements View.OnClickListener {
	
	final TitleView titleView;

    TitleBackClickListener(TitleView titleView) {
        this.titleView = titleView;
    }

	@Override
	public void onClick(View v) {
		if (titleView.getContext() instanceof Activity) {
            Activity activity = (Activity) titleView.getContext();
            activity.finish();
        }
	}

}
