/*
 * Opens the relax-time picker on the owning StudyActivity whenever the bound view is clicked.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class StudyClickListener implements View.OnClickListener {
    final StudyActivity activity;

    StudyClickListener(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showRelaxTimePicker();
    }

}
