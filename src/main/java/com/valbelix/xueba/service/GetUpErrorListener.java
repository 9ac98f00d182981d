package com.valbelix.xueba.service;

import android.media.MediaPlayer;

class GetUpErrorListener implements MediaPlayer.OnErrorListener {

    final GetUpAlarmService getUpService;

    GetUpErrorListener(GetUpAlarmService service) {
        this.getUpService = service;
    }

    @Override
    public boolean onError(MediaPlayer player, int arg1, int arg2) {
        try {
            player.stop();
        } catch (IllegalStateException e) {
            // stop is not allowed in the Error state; release below still frees the player
        }
        player.release();
        getUpService.player = null;
        return true;
    }
}
