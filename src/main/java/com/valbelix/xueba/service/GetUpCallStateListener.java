/*
 * Stops the get-up alarm when a call rings or is active. Each call-state change is logged, and any
 * state other than 0 (CALL_STATE_IDLE) stops playback and then stops the GetUpAlarmService.
 */
package com.valbelix.xueba.service;

import android.telephony.PhoneStateListener;

import com.valbelix.lib.util.Logger;

class GetUpCallStateListener extends PhoneStateListener {

    final GetUpAlarmService getUpService;

    GetUpCallStateListener(GetUpAlarmService service) {
        this.getUpService = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Logger.log("PhoneStateListener", "state=" + state);
        if (state != 0) {
            Logger.log("PhoneStateListener", state + ":sendCallBroadcast");
            getUpService.stopPlayback();
            getUpService.stopSelf();
        }
    }
}
