/*
 * Binds NotifActivity to the alarm service. On connection it stores the service in the activity's
 * alarmService field and pushes that service's current countdown into the activity's display.
 * Disconnection does nothing here.
 */
package com.valbelix.xueba.ui.study;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valbelix.xueba.service.AlarmService;

class NotifServiceConnection implements ServiceConnection {
    final NotifActivity activity;

    NotifServiceConnection(NotifActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the bound service returns an AlarmBinder; any other binder
        // throws ClassCastException.
        AlarmService.AlarmBinder binder = (AlarmService.AlarmBinder) service;
        activity.alarmService = binder.getService();
        // getService() may yield null, so the countdown is read only when a service was actually
        // obtained.
        if (activity.alarmService != null) {
            activity.updateCountdown(activity.alarmService.getCountdown());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
