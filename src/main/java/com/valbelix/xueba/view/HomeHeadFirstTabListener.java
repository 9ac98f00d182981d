/*
 * Handles a tap on the first study mode option: closes the mode dialog and switches the head view
 * to mode 0.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HomeHeadFirstTabListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadFirstTabListener(HomeHeadView homeHeadView) {
        headView = homeHeadView;
    }

	@Override
	public void onClick(View v) {
		if (headView.modeDialog != null && headView.modeDialog.isShowing()) headView.modeDialog.dismiss();
        // Refreshes only when the mode actually changes.
        if (headView.studyMode != 0) {
        	headView.studyMode = 0;
        	headView.refreshStudyTime();
        }
	}

}
