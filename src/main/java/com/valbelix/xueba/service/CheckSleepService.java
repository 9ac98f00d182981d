/*
 * Uses the same start/stop switch as CheckService, but a start needs a non-zero "alarm_mode"
 * extra. That mode is copied into a RECEIVER_SLEEP broadcast intent handed to SleepBroadcastTask.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Timer;

public class CheckSleepService extends CheckService {

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        String switchState = getSwitch(intent);
        if (!TextUtils.isEmpty(switchState)) {
            if (switchState.equals("start_check_service")) {
                int alarmMode = intent.getIntExtra("alarm_mode", 0);
                // A missing or zero alarm mode leaves the service running without a timer.
                if (alarmMode == 0) return START_STICKY;

                Intent receiverIntent = new Intent("com.valbelix.xueba.action.br.RECEIVER_SLEEP");
                receiverIntent.setPackage(getPackageName());
                receiverIntent.putExtra("alarm_mode", alarmMode);
                // If a timer is already running, the newly built intent is discarded and the
                // earlier alarm mode stays in effect.
                if (timer == null) {
                    timer = new Timer();
                    task = new SleepBroadcastTask(this, receiverIntent);
                    timer.schedule(task, 1000, 500);
                }
            } else if (switchState.equals("stop_check_service")) {
                stopChecking();
            }
        }
        return START_STICKY;
    }

}
