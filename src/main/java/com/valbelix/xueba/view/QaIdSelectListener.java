/*
 * When a course is picked, its id is stored on the QaSelectView and the confirm button is
 * refreshed.
 */
package com.valbelix.xueba.view;

import com.valbelix.xueba.entity.circle.Category2;

class QaIdSelectListener implements QaSelectItemView.OnCategorySelectedListener {
    final QaSelectView view;

    QaIdSelectListener(QaSelectView view) {
        this.view = view;
    }

    @Override
    public void onCategorySelected(Category2 category2) {
        view.courseId = category2.id;
        view.updateConfirmButton();
    }
}
