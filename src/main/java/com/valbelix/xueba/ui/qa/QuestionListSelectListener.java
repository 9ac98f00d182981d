/*
 * Applies a grade and course chosen in a QaSelectView to the question list: it stores both ids,
 * shows their filter label as the title, then puts the pull list into its refreshing state, which
 * in the pull-to-refresh library notifies the registered refresh listener.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.config.QaCategoryManager;
import com.valbelix.xueba.view.QaSelectView;

class QuestionListSelectListener implements QaSelectView.OnSelectedListener {

    final QuestionListActivity activity;

    QuestionListSelectListener(QuestionListActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSelected(int gradeId, int courseId) {
        activity.gradeId = gradeId;
        activity.courseId = courseId;
        activity.titleView.setText(QaCategoryManager.getInstance(activity)
                .getFilterLabel(activity, activity.gradeId, activity.courseId));
        activity.pullListView.setRefreshing(true);
    }
}
