/*
 * Unlocks the get-up alarm screen once a slide gesture completes. Intermediate slide progress is
 * ignored.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.view.SlideView;

class GetUpSlideListener implements SlideView.OnSlideListener {
    final GetUpAlarmingActivity activity;

    GetUpSlideListener(GetUpAlarmingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSlide(int alpha) {
    }

    @Override
    public void onSlideComplete() {
        this.activity.onSlideUnlock();
    }
}
