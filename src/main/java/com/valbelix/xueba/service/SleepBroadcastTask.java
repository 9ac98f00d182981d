/*
 * A TimerTask in which each run sends the Intent it was built with through Context.sendBroadcast
 * on the CheckSleepService, not through LocalBroadcastManager.
 */
package com.valbelix.xueba.service;

import android.content.Intent;

import java.util.TimerTask;

class SleepBroadcastTask extends TimerTask {

    final CheckSleepService checkSleepService;
    final Intent intent;

    SleepBroadcastTask(CheckSleepService checkSleepService, Intent intent) {
        this.checkSleepService = checkSleepService;
        this.intent = intent;
    }

    @Override
    public void run() {
        checkSleepService.sendBroadcast(intent);
    }
}
