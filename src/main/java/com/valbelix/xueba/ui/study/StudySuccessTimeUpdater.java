/*
 * Runnable that sets the success screen's percent wheel to the rank StudyUtils returns for
 * todayTime divided by 60, then starts the state animation.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.config.StudyUtils;

class StudySuccessTimeUpdater implements Runnable {
    final StudySuccessActivity activity;

    StudySuccessTimeUpdater(StudySuccessActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.percentWheel.setPercent(StudyUtils.getStudyRank(activity, activity.todayTime / 60));
        activity.startStateAnimation();
    }
}
