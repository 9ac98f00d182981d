/*
 * Opens the study-time picker on the owning StudyActivity whenever the bound view is clicked.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class StudyStartClickListener implements View.OnClickListener {
    final StudyActivity activity;

    StudyStartClickListener(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showStudyTimePicker();
    }
}
