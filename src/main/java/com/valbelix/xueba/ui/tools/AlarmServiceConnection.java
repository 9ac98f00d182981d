/*
 * Handles the binding to the alarm service for the sleep alarming screen. Once connected, it
 * stores the service on the activity and writes the service's countdown plus a suffix string into
 * both hint views.
 */
package com.valbelix.xueba.ui.tools;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.Html;

import com.valbelix.xueba.R;
import com.valbelix.xueba.service.AlarmService;

class AlarmServiceConnection implements ServiceConnection {
    final SleepAlarmingActivity activity;

    AlarmServiceConnection(SleepAlarmingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to the service's own binder type, so a binder of any other type would
        // throw here.
        this.activity.alarmService = ((AlarmService.AlarmBinder) binder).getService();
        if (this.activity.alarmService != null) {
            // With snooze enabled, both hints get the snooze suffix and are underlined through
            // HTML. The early return skips the plain-text branch below.
            if (this.activity.alarm.snoozeEnabled) {
                this.activity.hintText.setText(Html.fromHtml("<u>" + this.activity.alarmService.getCountdown() + this.activity.getString(R.string.alarm_time_left_snooze) + "</u>"));
                this.activity.hintTextSecond.setText(Html.fromHtml("<u>" + this.activity.alarmService.getCountdown() + this.activity.getString(R.string.alarm_time_left_snooze) + "</u>"));
                return;
            }
            this.activity.hintText.setText(this.activity.alarmService.getCountdown() + this.activity.getString(R.string.alarm_time_left));
            this.activity.hintTextSecond.setText(this.activity.alarmService.getCountdown() + this.activity.getString(R.string.alarm_time_left));
        }
    }

    /**
     * A disconnect leaves the stored service reference on the activity untouched.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
