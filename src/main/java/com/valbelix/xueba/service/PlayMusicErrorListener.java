/*
 * On a player error, it puts back the saved stream volume, stops and releases the failed player
 * and clears the service's player field, then stops playback and the service.
 */
package com.valbelix.xueba.service;

import android.media.MediaPlayer;

class PlayMusicErrorListener implements MediaPlayer.OnErrorListener {

    final PlayMusicService playMusicService;

    PlayMusicErrorListener(PlayMusicService playMusicService) {
        this.playMusicService = playMusicService;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        playMusicService.audioManager.setStreamVolume(
                playMusicService.streamType,
                playMusicService.currentVolume, 0);
        player.stop();
        player.release();
        playMusicService.player = null;
        playMusicService.stopPlayback();
        playMusicService.stopSelf();
        // Returning true tells MediaPlayer the error was handled, so no OnCompletionListener call
        // follows it.
        return true;
    }
}
