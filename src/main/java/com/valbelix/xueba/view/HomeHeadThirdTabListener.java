/*
 * Handles the third study mode option: dismisses the mode dialog, then sets mode 2 and refreshes
 * the study time only if another mode was active.
 */
package com.valbelix.xueba.view;

import android.view.View;

class HomeHeadThirdTabListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadThirdTabListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onClick(View v) {
		if (headView.modeDialog != null && headView.modeDialog.isShowing()) headView.modeDialog.dismiss();
        if (headView.studyMode != 2) {
        	headView.studyMode = 2;
        	headView.refreshStudyTime();
        }
	}

}
