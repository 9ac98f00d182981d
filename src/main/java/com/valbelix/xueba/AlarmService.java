/*
 * Rings the alarm passed in a start intent. It plays the alarm's ringtone, or the default alarm
 * tone, looping on the ring stream, and vibrates if the alarm asks for it. It then counts down 30
 * seconds by posting message 3 to its handler once a second. Each tick broadcasts the seconds left
 * and, while app status is 5, refreshes an ongoing notification; at zero it broadcasts a timeout
 * and stops the service. While an alarm is already held, a new start broadcasts a kill for that
 * alarm instead of ringing. onDestroy silences everything and unregisters the call-state listener.
 */
package com.valbelix.xueba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.ui.SleepAlarmingActivity;
import com.valbelix.xueba.util.AlarmAlertHelper;

import java.io.IOException;

/**
 * 闹钟服务<br>
 * 播放铃声、震动、显示提示<br>
 */
public class AlarmService extends Service {
	/**
	 * Wait 500 ms, vibrate 500 ms; with repeat index 0 in onStartCommand it repeats until
	 * cancelled.
	 */
	private static final long[] vibratePattern = new long[] { 500, 500 };

	/**
	 * 如果铃声正在播放、震动中，返回true<br>
	 * 其他时间返回false
	 */
	private boolean playing = false;
	Alarm alarm;
	MediaPlayer mediaPlayer;
	/**
	 * Checked by countDown: when true, a tick changes nothing and posts no further message.
	 */
	boolean cancelled = false;
	Handler handler = new AlarmHandler(this);

	private Vibrator vibrator;
	private PhoneStateListener phoneStateListener = new CallStateListener(this);

	/**
	 * Seconds left before the timeout; set to 30 on start and lowered by one each tick.
	 */
	int remainingSeconds;
	AlarmBinder binder = new AlarmBinder(this);

	/**
	 * Sets the player's source to the resource's offset and length in the shared file descriptor,
	 * then closes the descriptor; if openRawResourceFd returns null, no source is set.
	 */
	private static void setRawDataSource(Resources resources,
			MediaPlayer mediaPlayer, int rawId) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(rawId);
		if (afd != null) {
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	/**
	 * Needs a data source already set; the stream type must be chosen before prepare, and prepare
	 * is synchronous, so start can follow directly.
	 */
	private static void startLooping(MediaPlayer mediaPlayer) throws IOException {
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		mediaPlayer.setLooping(true);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	static void notifyTimeout(AlarmService service, Alarm alarm) {
		service.sendTimeoutBroadcast(alarm);
	}

	private void sendTimeoutBroadcast(Alarm alarm) {
		Intent intent = new Intent("com.valbelix.xueba.action.ALARM_TIMEOUT");
		intent.putExtra("intent_alarm", alarm);
		sendBroadcast(intent);
	}

	static void clearMediaPlayer(AlarmService service) {
		// Only drops the reference, so a later stopAlarm skips stop and release for that player.
		service.mediaPlayer = null;
	}

	/**
	 * 每秒递减剩余时间，广播倒计时并更新通知，时间到时发送超时广播并停止服务
	 */
	static void countDown(AlarmService service, Alarm alarm) {
		// A cancelled countdown ends here because no next tick is posted.
		if (!service.cancelled) {
			// Starting from 30, the first tick broadcasts 29; the tick that reaches 0 takes the
			// timeout branch, about 30 seconds after start.
			service.remainingSeconds--;
			if (service.remainingSeconds > 0) {
				Intent intent = new Intent("com.valbelix.sleep.action.COUNT_DOWNTIME");
				intent.putExtra("extra_time", service.remainingSeconds);
				service.sendBroadcast(intent);
				// Notification id 1000 is reused, so each tick replaces the previous text with the
				// new seconds count.
				if (AppStatus.getStatus(service) == 5) {
					long seconds = service.remainingSeconds;
					NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent activityIntent = new Intent(service, SleepAlarmingActivity.class);
					activityIntent.putExtra("intent_alarm", alarm);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// replaces its alarm extra on each tick.
					PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
							activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notif = new Notification(R.drawable.ic_launcher, "", 0L);
					notif.setLatestEventInfo(service, service.getString(2131099835),
							seconds + service.getString(2131099830), contentIntent);
					notif.flags |= Notification.FLAG_ONGOING_EVENT;
					manager.notify(1000, notif);
				}
				// Chains the next tick one second later; stopAlarm removes message 3 to break this
				// chain.
				service.handler.sendMessageDelayed(service.handler.obtainMessage(3, alarm), 1000L);
			} else {
				service.sendTimeoutBroadcast(alarm);
				service.stopSelf();
			}
		}
	}

	static void sendCallBroadcast(AlarmService service, Alarm alarm) {
		Intent intent = new Intent("com.valbelix.xueba.action.ALARM_CALL");
		intent.putExtra("intent_alarm", alarm);
		service.sendBroadcast(intent);
	}

	/**
	 * 返回剩余时间
	 */
	public final int getRemainingSeconds() {
		return remainingSeconds;
	}

	/**
	 * 停止铃声、震动、提示
	 */
	public final void stopAlarm() {
		// Sound and vibration are touched only while playing, but handler messages are removed
		// either way, so pending ticks are cleared even if nothing was ringing.
		if (playing) {
			playing = false;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			vibrator.cancel();
		}

		handler.removeMessages(1);
		handler.removeMessages(3);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		AlarmAlertHelper.acquire(this);
	}

	@Override
	public void onDestroy() {
		stopAlarm();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		AlarmAlertHelper.release();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; with no alarm to ring, the service stops.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		final Alarm alarm = intent.getParcelableExtra("intent_alarm");
		if (alarm == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// While an alarm is held, a new request does not ring; it broadcasts ALARM_KILL carrying
		// the held alarm.
		if (this.alarm != null) {
			Intent killIntent = new Intent("com.valbelix.xueba.action.ALARM_KILL");
			killIntent.putExtra("intent_alarm", this.alarm);
			sendBroadcast(killIntent);
			return START_NOT_STICKY;
		}

		stopAlarm();

		// A silent alarm creates no player, but vibration and the countdown still run.
		if (!alarm.silent) {
			Uri ringtone = alarm.ringtone != null ? Uri.parse(alarm.ringtone)
					: null;

			if (ringtone == null) {
				ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}

			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setOnErrorListener(new PlaybackErrorListener(this));
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// During a call, the bundled default_alarm plays at one eighth volume instead of
				// the chosen ringtone.
				if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					this.mediaPlayer.setVolume(0.125F, 0.125F);
					setRawDataSource(getResources(), mediaPlayer,
							R.raw.default_alarm);
				} else {
					this.mediaPlayer.setDataSource(this, ringtone);
				}

				startLooping(this.mediaPlayer);
			} catch (Exception e) {
				try {
					mediaPlayer.reset();
					// 设置的铃声播放失败，播放预设铃声
					setRawDataSource(getResources(), mediaPlayer,
							R.raw.preset);

					startLooping(mediaPlayer);
				} catch (Exception ex) {
				}
			}
		}

		if (alarm.vibrate) {
			this.vibrator.vibrate(vibratePattern, 0);
		} else {
			this.vibrator.cancel();
		}

		// First tick fires 1000 ms from now.
		this.remainingSeconds = 30;
		handler.sendMessageDelayed(handler.obtainMessage(3, alarm), 1000);

		// These are set last, so the stopAlarm call above acts on any previous playback state, not
		// on this alarm.
		playing = true;
		this.alarm = alarm;
		// START_STICKY lets the system restart the service, possibly with a null intent, which the
		// first check handles.
		return START_STICKY;
	}

}
