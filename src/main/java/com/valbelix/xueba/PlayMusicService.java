/*
 * Plays one track once when started with PLAY_MUSIC. The track is a random pick from the three
 * bundled tracks or, when storage is mounted, possibly a file in the music directory. Before
 * playing, it records the music stream volume and raises the stream to its maximum. stopPlayback
 * releases the player and puts the recorded volume back; it runs before each new track, after a
 * failed setup and on destroy. The error and completion listeners get the audio manager and the
 * original volume.
 */
package com.valbelix.xueba;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.util.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * 使用MediaPlayer播放音乐<br>
 * 使用com.valbelix.xueba.action.PLAY_MUSIC来启动音乐播放<br>
 * 随机播放默认音乐或音乐目录中的音乐<br>
 */
public class PlayMusicService extends Service {
	// 默认音乐
	public static final int[] DEFAULT_MUSIC = { R.raw.sanzhiyuan, R.raw.chuanqi, R.raw.hushushu };
	MediaPlayer mediaPlayer;
	/** 记录音乐是否正在播放,如果正在播放返回true,否则返回false */
	boolean playing = false;
	/** 提高音量前的音乐音量,未记录时为-1 */
	int previousVolume = -1;

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopPlayback();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || !"com.valbelix.xueba.action.PLAY_MUSIC".equals(intent.getAction())) {
			return START_STICKY;
		}

		int audio = -1;
		Uri audioUri = null;

		// 选用音乐
		if (FileUtils.isMounted()) {
			String musicDirPath = FileUtils.getDirPath(FileConfig.musicDir);
			if (musicDirPath == null) {
				audio = DEFAULT_MUSIC[AppUtils.randomIndex(3)];
			} else {
				File musicDir = new File(musicDirPath);
				File[] musics = musicDir.listFiles();
				// The draw is compared against 3: values below 3 choose a bundled track, others
				// choose a random music file, and an empty directory always falls back to a
				// bundled track.
				final int leastDefaultProbability = 3;
				int random = AppUtils.randomIndex(leastDefaultProbability
						+ musics.length);
				if (random < leastDefaultProbability || musics.length <= 0) {
					audio = DEFAULT_MUSIC[AppUtils.randomIndex(3)];
				} else {
					audioUri = Uri
							.fromFile(musics[AppUtils.randomIndex(musics.length)]);
				}
			}
		} else {
			audio = DEFAULT_MUSIC[AppUtils.randomIndex(3)];
		}

		// Stopping first puts back the volume raised for the previous track, so the volume
		// recorded next is the user's own.
		stopPlayback();

		try {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			Integer.valueOf(maxVolume);
			int currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			Integer.valueOf(currentVolume);

			// Only this recorded value is put back later; the stream is set to max with no UI
			// flag.
			previousVolume = currentVolume;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
					0);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(new PlayErrorListener(this,
					audioManager, currentVolume));
			mediaPlayer.setOnCompletionListener(new PlayCompletionListener(
					this, audioManager, currentVolume));

			// Set before loading, so stopPlayback in the catch blocks still releases the player
			// and puts back the volume when setup fails.
			playing = true;

			if (audioUri != null) {
				mediaPlayer.setDataSource(this, audioUri);
			} else {
				// 使用默认音乐
				Resources resources = getResources();
				// Bundled tracks are read from the raw resource's offset and length; the
				// descriptor is closed once the source is set.
				AssetFileDescriptor afd = resources.openRawResourceFd(audio);
				if (afd != null) {
					mediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					afd.close();
				}
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setVolume(1.0F, 1.0F);
			// Not looped, so playback ends after one pass.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			stopPlayback();
		} catch (SecurityException e) {
			e.printStackTrace();
			stopPlayback();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			stopPlayback();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlayback();
		}

		return START_STICKY;
	}

	/**
	 * 停止音乐播放
	 */
	public final void stopPlayback() {
		// Does nothing when not playing; an IllegalStateException from stop is caught so release
		// and the volume restore still run.
		if (playing) {
			playing = false;
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// The volume is put back only if one was recorded, then marked unrecorded with -1.
			if (previousVolume >= 0) {
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(
						AudioManager.STREAM_MUSIC, previousVolume, 0);
				previousVolume = -1;
			}
		}
	}

}
