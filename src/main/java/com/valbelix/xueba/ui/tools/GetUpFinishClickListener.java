/*
 * Routes its click to the get-up alarm screen's snooze handler, the same call the dismiss listener
 * makes.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class GetUpFinishClickListener implements View.OnClickListener {
    final GetUpAlarmingActivity activity;

    GetUpFinishClickListener(GetUpAlarmingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onSnooze();
    }
}
