/*
 * Save button of the tomato dialog: closes the dialog, writes the chosen study and relax durations
 * to preferences and sets the clock to the study duration.
 */
package com.valbelix.xueba.view;

import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;

class HomeHeadSaveTimeListener implements View.OnClickListener {

    final HomeHeadView headView;

    HomeHeadSaveTimeListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onClick(View v) {
		if (headView.tomatoDialog != null && headView.tomatoDialog.isShowing()) headView.tomatoDialog.dismiss();
        PreferenceHelper.getInstance(headView.context).put("tomato_study_time", headView.tomatoStudyTime);
        PreferenceHelper.getInstance(headView.context).put("tomato_relax_time", headView.tomatoRelaxTime);
        // Durations are in seconds: 5400 gives hour 1 and minute 30.
        headView.clockView.setTime(headView.tomatoStudyTime / 60 / 60, (headView.tomatoStudyTime / 60) % 60);
	}

}
