/*
 * Sends a click on the bound view to StudyGuideActivity.onLeftClick().
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class StudyGuideClickListener implements View.OnClickListener {
    final StudyGuideActivity activity;

    StudyGuideClickListener(StudyGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onLeftClick();
    }

}
