/*
 * Confirms the tomato settings: closes the dialog if it is shown, saves the study and relax times
 * to preferences, and shows the study time on the clock.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;

class StudyTomatoConfirmListener implements View.OnClickListener {
    final StudyActivity activity;

    StudyTomatoConfirmListener(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.tomatoDialog != null && activity.tomatoDialog.isShowing()) {
            activity.tomatoDialog.dismiss();
        }
        PreferenceHelper.getInstance(activity.context).putInt("tomato_study_time", activity.tomatoStudyTime);
        PreferenceHelper.getInstance(activity.context).putInt("tomato_relax_time", activity.tomatoRelaxTime);
        // The time is treated as seconds: 5400 / 60 = 90 minutes, which gives hour 90 / 60 = 1 and
        // minute 90 % 60 = 30.
        activity.timeClock.setTime((activity.tomatoStudyTime / 60) / 60, (activity.tomatoStudyTime / 60) % 60);
    }

}
