/*
 * Receives the state chosen in a StudyStateDialog, stores it in StudyFailedActivity.studyState,
 * then redraws the state view so it shows the new choice.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.view.StudyStateDialog;

class StudyFailedSelectCallback implements StudyStateDialog.StudyStateListener {
    final StudyFailedActivity activity;

    StudyFailedSelectCallback(StudyFailedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateSelected(int state) {
        activity.studyState = state;
        activity.updateStateView();
    }

}
