/*
 * Forwards a click on a notification action view to the owning NotifActivity, which handles it
 * through snooze().
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class NotifActionClickListener implements View.OnClickListener {
    final NotifActivity activity;

    NotifActionClickListener(NotifActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.snooze();
    }
}
