/*
 * Forwards a click on the second notification action view to NotifActivity.snooze(), the same call
 * the first action makes.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class NotifSecondActionClickListener implements View.OnClickListener {
    final NotifActivity activity;

    NotifSecondActionClickListener(NotifActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.snooze();
    }
}
