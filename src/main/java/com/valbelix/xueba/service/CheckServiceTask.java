/*
 * A TimerTask in which each run, on the Timer's own thread, asks the CheckService to send its
 * check broadcast.
 */
package com.valbelix.xueba.service;

import java.util.TimerTask;

class CheckServiceTask extends TimerTask {

    final CheckService checkService;

    CheckServiceTask(CheckService checkService) {
        this.checkService = checkService;
    }

    @Override
    public void run() {
        checkService.sendCheckBroadcast();
    }
}
