/*
 * When the music finishes, it puts back the stream volume saved in PlayMusicService, then stops
 * playback and stops the service.
 */
package com.valbelix.xueba.service;

import android.media.MediaPlayer;

class PlayMusicCompletionListener implements MediaPlayer.OnCompletionListener {

    final PlayMusicService playMusicService;

    PlayMusicCompletionListener(PlayMusicService playMusicService) {
        this.playMusicService = playMusicService;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Flag 0 sets the volume without showing the volume UI or playing a sound.
        playMusicService.audioManager.setStreamVolume(
                playMusicService.streamType,
                playMusicService.currentVolume, 0);
        playMusicService.stopPlayback();
        playMusicService.stopSelf();
    }
}
