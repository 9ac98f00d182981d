/*
 * Routes a click to the get-up alarm screen's snooze handler; the activity does all the work.
 */
package com.valbelix.xueba.ui.tools;

import android.view.View;

class GetUpDismissClickListener implements View.OnClickListener {
    final GetUpAlarmingActivity activity;

    GetUpDismissClickListener(GetUpAlarmingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onSnooze();
    }
}
