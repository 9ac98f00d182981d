/*
 * Runs a repeating Timer while started with the "switch" extra set to "start_check_service". It
 * tears the timer down on "stop_check_service" or when the service is destroyed. The timer runs a
 * CheckServiceTask built with this service, and subclasses override sendCheckBroadcast to send
 * their own broadcast.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CheckService extends BaseService {
    protected Timer timer;
    protected TimerTask task;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        String switchState = getSwitch(intent);
        if (!TextUtils.isEmpty(switchState)) {
            if (switchState.equals("start_check_service")) {
                // A second start while a timer exists is ignored, so only one task runs. Its first
                // run comes after 1000 ms, then every 500 ms.
                if (timer == null) {
                    timer = new Timer();
                    task = new CheckServiceTask(this);
                    timer.schedule(task, 1000, 500);
                }
            } else if (switchState.equals("stop_check_service")) {
                stopChecking();
            }
        }
        // A sticky restart delivers a null intent, which reads as an empty switch and does not
        // recreate the timer.
        return START_STICKY;

    }

    // Hook run by the check timer; subclasses send their broadcast here.
    protected void sendCheckBroadcast() {

    }

    protected void stopChecking() {
        cancelTimer();
        stopSelf();

    }

    private void cancelTimer() {
        // Task and timer are cancelled and nulled so that a later start builds a fresh Timer,
        // since a cancelled Timer cannot schedule again.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    protected String getSwitch(Intent intent) {
        String s = "";
        if (intent == null) {
            s = "";
        } else {
            // A missing extra gives null, which the caller's TextUtils.isEmpty check treats like
            // the empty string.
            s = intent.getStringExtra("switch");
        }

        return s;
    }

}
