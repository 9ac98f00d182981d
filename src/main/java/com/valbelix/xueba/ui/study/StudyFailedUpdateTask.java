/*
 * Fills the percent wheel with 100 minus the study rank of todayTime / 60, using integer division
 * so 150 gives 2, then starts the state animation.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.config.StudyUtils;

class StudyFailedUpdateTask implements Runnable {
    final StudyFailedActivity activity;

    StudyFailedUpdateTask(StudyFailedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.percentWheel.setPercent(100 - StudyUtils.getStudyRank(activity, activity.todayTime / 60));
        activity.startStateAnimation();
    }

}
