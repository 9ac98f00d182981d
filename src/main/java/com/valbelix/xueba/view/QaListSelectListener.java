/*
 * Handles a grade selection. It stores the grade id, adjusts the course choice, then reloads the
 * course list for that grade and refreshes the confirm button.
 */
package com.valbelix.xueba.view;

import com.valbelix.xueba.config.QaCategoryManager;
import com.valbelix.xueba.entity.circle.Category2;

import java.util.List;

class QaListSelectListener implements QaSelectItemView.OnCategorySelectedListener {
    final QaSelectView view;

    QaListSelectListener(QaSelectView view) {
        this.view = view;
    }

    @Override
    public void onCategorySelected(Category2 category2) {
        view.gradeId = category2.id;
        // In show-all mode, the current course is kept only if the new grade has it, and is
        // otherwise reset to 0. Outside show-all mode, the course is always reset to -1.
        if (view.showAll) {
            if (!QaCategoryManager.getInstance(view.context).hasCourse(view.context, view.gradeId, view.courseId)) {
                view.courseId = 0;
            }
        } else {
            view.courseId = -1;
        }

        // A grade with no entry in coursesByGrade leaves the course view unchanged.
        List coursesByGrade = (List) view.coursesByGrade.get(view.gradeId);
        if (coursesByGrade != null) {
            view.courseView.refresh(coursesByGrade, view.courseId);
        }
        view.updateConfirmButton();
    }
}
