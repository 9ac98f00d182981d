/*
 * When the alarm's MediaPlayer finishes playing, it stops the alert and then stops the owning
 * AlarmService; the player argument is not used.
 */
package com.valbelix.xueba.service;

import android.media.MediaPlayer;

class AlarmCompletionListener implements MediaPlayer.OnCompletionListener {

    final AlarmService alarmService;

    AlarmCompletionListener(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        alarmService.stopAlert();
        alarmService.stopSelf();
    }
}
