/*
 * Applies a picked clock time. It stores hour and minute on StudyActivity, shows them on
 * timeClock, and saves them unpadded as "hour:minute" under study_set_time, so 9 and 5 are saved
 * as "9:5".
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.DialogUtils;

class StudyTimePickedCallback implements DialogUtils.TimePickListener {
    final StudyActivity activity;

    StudyTimePickedCallback(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSelected(int hour, int minute) {
        activity.hours = hour;
        activity.minutes = minute;
        activity.timeClock.setTime(activity.hours, activity.minutes);
        PreferenceHelper.getInstance(activity.context).putString("study_set_time", activity.hours + ":" + activity.minutes);
    }

}
