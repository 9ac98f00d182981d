/*
 * Opens the alarm editor with only the list's alarm type under extra_alarm_type and no alarm
 * attached, unlike the item-click path, which also passes the tapped alarm.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.view.View;

class AlarmsAddClickListener implements View.OnClickListener {
    final AlarmsActivity activity;

    AlarmsAddClickListener(AlarmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, AlarmOptionActivity.class);
        intent.putExtra("extra_alarm_type", activity.alarmType);
        activity.startActivity(intent);
    }
}
