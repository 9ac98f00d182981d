/*
 * Receives grade and course choices from a QaSelectView, copies them into the add-question
 * screen's gradeId and courseId, then shows the matching filter label in its category view.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.config.QaCategoryManager;
import com.valbelix.xueba.view.QaSelectView;

class AddQuestionSelectListener implements QaSelectView.OnSelectedListener {

    final AddQuestionActivity activity;

    AddQuestionSelectListener(AddQuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelected(int gradeId, int courseId) {
        activity.gradeId = gradeId;
        activity.courseId = courseId;
        activity.categoryView.setText(QaCategoryManager.getInstance(activity)
                .getFilterLabel(activity, activity.gradeId, activity.courseId));
    }
}
