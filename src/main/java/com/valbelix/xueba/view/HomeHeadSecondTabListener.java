/*
 * Handles the second study mode option: closes the mode dialog and, unless the mode is already 1,
 * sets it to 1 and refreshes the study time.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HomeHeadSecondTabListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadSecondTabListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onClick(View v) {
		if (headView.modeDialog != null && headView.modeDialog.isShowing()) headView.modeDialog.dismiss();
        if (headView.studyMode != 1) {
        	headView.studyMode = 1;
        	headView.refreshStudyTime();
        }
	}

}
