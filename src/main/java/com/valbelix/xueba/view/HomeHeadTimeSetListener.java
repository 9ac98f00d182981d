/*
 * Applies a picked target study time: stores the hour and minute on the head view, updates the
 * clock and saves the time to preferences.
 */
package com.valbelix.xueba.view;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.DialogUtils;

class HomeHeadTimeSetListener implements DialogUtils.TimePickListener {
    final HomeHeadView headView;

    HomeHeadTimeSetListener(HomeHeadView view) {
        headView = view;
    }

	@Override
	public void onTimeSelected(int hour, int minute) {
		headView.studyHours = hour;
        headView.studyMinutes = minute;
        headView.clockView.setTime(headView.studyHours, headView.studyMinutes);
        // Saved as unpadded "hour:minute", so 9 and 5 become "9:5".
        PreferenceHelper.getInstance(headView.context).put("study_set_time", headView.studyHours + ":" + headView.studyMinutes);
	}

}
