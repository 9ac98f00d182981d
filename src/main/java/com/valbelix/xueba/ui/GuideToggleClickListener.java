/*
 * Flips the guide activity's agreeChecked flag on each click, then redraws the agree indicator to
 * match the new value; GuideDoneClickListener reads this flag.
 */
package com.valbelix.xueba.ui;

import android.view.View;
import android.view.View.OnClickListener;

class GuideToggleClickListener implements OnClickListener {

    final GuideActivity guideActivity;
    
    GuideToggleClickListener(GuideActivity activity) {
        guideActivity = activity;
    }
    
    @Override
    public void onClick(View v) {
        guideActivity.agreeChecked = !guideActivity.agreeChecked;
        guideActivity.updateAgreeDrawable();
    }
}
