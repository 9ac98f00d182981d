package com.valbelix.xueba.service;

import android.media.MediaPlayer;

class GetUpErrorListener implements MediaPlayer.OnErrorListener {

    final GetUpAlarmService getUpService;

    GetUpErrorListener(GetUpAlarmService service) {
        this.getUpService = service;
    }

    @Override
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        player.stop();
        player.release();
        getUpService.player = null;
        return true;
    }
}
