/*
 * Routes a click to the sleep alarming screen's snooze handler, the same target as the end-click
 * listener.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class SleepAlarmingStopClickListener implements View.OnClickListener {
    final SleepAlarmingActivity activity;

    SleepAlarmingStopClickListener(SleepAlarmingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onSnooze();
    }
}
