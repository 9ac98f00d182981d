/*
 * Plays one randomly chosen track on a started service. onCreate picks the stream (the alarm
 * stream routed to the speaker when a wired headset is plugged in, the music stream otherwise),
 * records that stream's current volume and computes a target volume. A PLAY_MUSIC command runs
 * playMusic, which picks a source and passes it to startPlayback; startPlayback raises the stream
 * to the target volume and builds a fresh MediaPlayer. onDestroy stops playback and puts the
 * recorded volume back. The player and playing fields are shared by startPlayback and
 * stopPlayback.
 */
package com.valbelix.xueba.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.util.AppUtils;

import java.io.File;
import java.io.IOException;

public class PlayMusicService extends BaseService {
	/**
	 * Bundled raw tracks, used on every path of playMusic that has no user files.
	 */
	public final static int MUSIC_RESOURCES[] = new int[]{R.raw.tmg, R.raw.aqmm, R.raw.zxmzf};
	
	MediaPlayer player;
	AudioManager audioManager;
	/**
	 * Volume applied before each playback; with a headset it is halved and truncated, e.g. a
	 * maximum of 15 gives 7.
	 */
	private int maxVolume;
	/**
	 * Stream volume read in onCreate, before anything is changed, and written back in onDestroy.
	 */
	int currentVolume;
	
	/**
	 * Set in startPlayback before the data source is attached, so a later stopPlayback still
	 * releases a player whose setup threw.
	 */
	private boolean playing = false;
	
	int streamType = AudioManager.STREAM_MUSIC;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean wiredHead = audioManager.isWiredHeadsetOn();
		Logger.log("PlayMusicService", "wiredHead=" + wiredHead);
		if (wiredHead) {
			// With a headset plugged in, play through the speaker on the alarm stream
			streamType = AudioManager.STREAM_ALARM;
			audioManager.setSpeakerphoneOn(true);
			audioManager.setWiredHeadsetOn(false);
		} else {
			streamType = AudioManager.STREAM_MUSIC;
		}
		
		maxVolume = audioManager.getStreamMaxVolume(streamType);
		Logger.log("PlayMusicService", maxVolume);
		currentVolume = audioManager.getStreamVolume(streamType);
		Logger.log("PlayMusicService", currentVolume);
		
		Logger.log("PlayMusicService", "maxVolume=" + maxVolume);
		if (wiredHead) {
			maxVolume = (int) (maxVolume * 0.5f);
		}
		Logger.log("PlayMusicService", "maxVolume=" + maxVolume);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valbelix.xueba.action.PLAY_MUSIC".equals(action)) {
				playMusic();
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed; a null intent
		// then starts no playback.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
		// Runs after stopPlayback, so the volume is restored only once no player is left.
		audioManager.setStreamVolume(streamType, currentVolume, 0);
		
	}
	
	public void stopPlayback() {
		if (playing) {
			playing = false;
			if (player != null) {
				try {
					// stop throws IllegalStateException when the player never got as far as
					// prepared or started; it is caught so release still runs.
					player.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				player.release();
				player = null;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void playMusic() {
		Uri data = null;
		// Exactly one of data and source ends up set; -1 is ignored once data is non-null.
		int source = -1;
		if (FileUtils.isExternalStorageAvailable()) {
			File destFile = FileConfig.getAudioDir();
			if (destFile != null) {
				File[] sleepFiles = destFile.listFiles();
				if (sleepFiles != null && sleepFiles.length > 0) {
					// Pick between the bundled tracks and the user's files, weighted by count
					int index = AppUtils.randomIndex(MUSIC_RESOURCES.length + sleepFiles.length);
					if (index < MUSIC_RESOURCES.length) {
						source = MUSIC_RESOURCES[AppUtils.randomIndex(MUSIC_RESOURCES.length)];
					} else {
						data = Uri.fromFile(sleepFiles[AppUtils.randomIndex(sleepFiles.length)]);
					}
				} else {
					source = MUSIC_RESOURCES[AppUtils.randomIndex(MUSIC_RESOURCES.length)];
				}
			} else {
				source = MUSIC_RESOURCES[AppUtils.randomIndex(MUSIC_RESOURCES.length)];
			}
		} else {
			source = MUSIC_RESOURCES[AppUtils.randomIndex(MUSIC_RESOURCES.length)];
		}
		startPlayback(data, source);
	}
	
	public void startPlayback(Uri data, int source) {
		// Releases any earlier player first, so the service holds at most one.
		stopPlayback();
		try {
			audioManager.setStreamVolume(streamType, maxVolume, 0);
			player = new MediaPlayer();
			player.setOnErrorListener(new PlayMusicErrorListener(this));
			player.setOnCompletionListener(new PlayMusicCompletionListener(this));
			playing = true;
			if (data != null) {
				player.setDataSource(this, data);
			} else {
				setRawSource(getResources(), player, source);
			}
			// The stream type has to be set before prepare for MediaPlayer to use it.
			player.setAudioStreamType(streamType);
			player.prepare();
			player.start();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Stopping the service reaches onDestroy, which releases the half-built player and
			// restores the volume.
			stopSelf();
		} catch (SecurityException e) {
			e.printStackTrace();
			stopSelf();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			stopSelf();
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
		}
	}
	
	private void setRawSource(Resources resources, MediaPlayer player, int resid) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(resid);
		if (afd != null) {
			// A raw resource is a slice of a larger file, so its offset and length are passed; the
			// descriptor is closed once the call returns.
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}
}
