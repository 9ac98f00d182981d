/*
 * Sends a click to the sleep alarming screen's snooze handler and holds no state beyond the
 * activity.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class SleepAlarmingEndClickListener implements View.OnClickListener {
    final SleepAlarmingActivity activity;

    SleepAlarmingEndClickListener(SleepAlarmingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onSnooze();
    }
}
