/*
 * Selects study mode 1 from the mode dialog. It closes the dialog if it is shown, then sets
 * studyMode and refreshes the study time only when the mode actually changes. Picking the current
 * mode again causes no refresh.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class StudyModeSecondClickListener implements View.OnClickListener {
    final StudyActivity activity;

    StudyModeSecondClickListener(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.modeDialog != null && activity.modeDialog.isShowing()) {
            activity.modeDialog.dismiss();
        }
        if (activity.studyMode != 1) {
            activity.studyMode = 1;
            activity.refreshStudyTime();
        }
    }
}
