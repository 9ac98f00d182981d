/*
 * Stores the state chosen in the study state dialog on the success activity, then redraws that
 * activity's state view from the stored value.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.view.StudyStateDialog;

class StudySuccessRatingListener implements StudyStateDialog.StudyStateListener {
    final StudySuccessActivity activity;

    StudySuccessRatingListener(StudySuccessActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onStateSelected(int state) {
        activity.studyState = state;
        activity.updateStateView();
    }
}
