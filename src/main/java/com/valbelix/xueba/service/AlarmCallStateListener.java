/*
 * Ends the alarm once the phone leaves the idle call state: any ringing or active call stops the
 * alert, calls sendCall and stops the shared AlarmService, in that order.
 */
package com.valbelix.xueba.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class AlarmCallStateListener extends PhoneStateListener {

    final AlarmService alarmService;

    AlarmCallStateListener(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            alarmService.stopAlert();
            alarmService.sendCall();
            alarmService.stopSelf();
        }
    }
}
