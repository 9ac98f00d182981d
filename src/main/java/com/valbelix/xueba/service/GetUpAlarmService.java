/*
 * Rings a get-up alarm with a looping sound that ramps up in volume and a repeating vibration, and
 * switches to vibration only when a question action arrives. onStartCommand sends
 * GETUP_ALARM_ALERT to startAlert and GETUP_ALARM_QUESTION to startQuestionVibration. One weakly
 * referenced handler raises the volume on message 1 and stops everything on message 2.
 * stopPlayback releases the player, cancels vibration and clears both messages; it runs before
 * each new alert and on destroy.
 */
package com.valbelix.xueba.service;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ServiceRegistry;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.IntentExtras;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GetUpAlarmService extends BaseService {
    private Alarm alarm;
    private float volume = 0.1f;
    private boolean playing = false;

    private PhoneStateListener phoneListener = new GetUpCallStateListener(this);
    private GetUpAlarmHandler handler;
    /**
     * Android patterns begin with a delay and then alternate on and off times. This one waits 500
     * ms, vibrates 500 ms and, with repeat index 0, loops.
     */
    private static final long[] vibratePattern = new long[]{500L, 500L};

    MediaPlayer player;
    GetUpAlarmBinder binder = new GetUpAlarmBinder();
    private Vibrator vibrator;

    /**
     * Called by the handler each second: adds 0.1 and reschedules while the volume is below 1.0.
     */
    private void rampVolume() {
        volume += 0.1f;
        if (player != null) {
            player.setVolume(volume, volume);
        }
        if (volume < 1.0f) {
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        ServiceRegistry.register(this);
        handler = new GetUpAlarmHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, stops the service instead of ringing again.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        if ("com.valbelix.xueba.action.GETUP_ALARM_QUESTION".equals(action)) {
            startQuestionVibration();
        } else if ("com.valbelix.xueba.action.GETUP_ALARM_ALERT".equals(action)) {
            Alarm alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
            if (alarm == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            startAlert(alarm);
            // The field is assigned after startAlert, which works only from its parameter.
            this.alarm = alarm;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        ServiceRegistry.unregister();
    }

    private void startQuestionVibration() {
        // Only the ramp message is removed, so message 2 stays queued and the automatic stop set
        // by startPlayback still ends this vibration. playing also stays true, so a later
        // stopPlayback finds the player null and only cancels vibration.
        handler.removeMessages(1);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        vibrator.cancel();
        vibrator.vibrate(vibratePattern, 0);
    }

    private void startAlert(Alarm alarm) {
        stopPlayback();
        // Sound needs the alarm to be not silent and the ringtone to be enabled; otherwise only
        // the vibration below starts.
        if (!alarm.silent) {
            if (alarm.ringtoneEnabled) {
                Uri ring = null;

                if (alarm.alertUri != null) {
                    ring = Uri.parse(alarm.alertUri);
                }

                // A null alertUri leaves ring null, so the default alarm tone is used.
                if (ring == null) {
                    ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                }

                player = new MediaPlayer();
                player.setOnErrorListener(new GetUpErrorListener(this));

                try {
                    // During a call, the player is released and the service stops. This return
                    // also skips the vibration and the playing flag.
                    if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        player.release();
                        player = null;
                        stopSelf();
                        return;
                    } else {
                        player.setDataSource(this, ring);
                    }

                    startPlayback(player);
                } catch (Exception e) {
                    // A failure to set the source or to prepare resets the player and tries the
                    // bundled fallback ring. A second failure is swallowed, and the alert
                    // continues with vibration only.
                    try {
                        player.reset();
                        playFallback(getResources(), player, R.raw.fallbackring);
                        startPlayback(player);
                    } catch (Exception ex) {
                    }
                }
            }
        }


        if (alarm.vibrate) {
            vibrator.vibrate(vibratePattern, 0);

        } else {
            vibrator.cancel();
        }

        playing = true;
    }

    private void startPlayback(MediaPlayer player) throws IOException {
        // Stream and looping are set here, so both the chosen ringtone and the fallback play on
        // the alarm stream and repeat.
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setLooping(true);
        player.prepare();
        player.start();
        volume = 0.1f;
        player.setVolume(volume, volume);
        // The auto-stop message is queued only from here, so an alert that starts no sound has no
        // timeout and vibrates until stopPlayback runs.
        handler.sendEmptyMessageDelayed(1, 1000);
        // Stop ringing automatically after three minutes.
        handler.sendEmptyMessageDelayed(2, 180000);
    }

    private void playFallback(Resources resources, MediaPlayer player, int resId) throws IOException {
        // The offset and length select the raw resource inside the APK; the descriptor is closed
        // once the source is set.
        AssetFileDescriptor fallbackRing = resources.openRawResourceFd(resId);
        if (fallbackRing != null) {
            player.setDataSource(fallbackRing.getFileDescriptor(), fallbackRing.getStartOffset(), fallbackRing.getLength());
            fallbackRing.close();
        }
    }


    public void stopPlayback() {
        // The player is released only while playing is set, but vibration and both messages are
        // always cleared.
        if (playing) {
            playing = false;
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }

        vibrator.cancel();
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    /**
     * Exposes no methods, so bound clients get only the Binder itself.
     */
    public class GetUpAlarmBinder extends Binder {

    }

    private static class GetUpAlarmHandler extends Handler {
        private WeakReference serviceRef;

        public GetUpAlarmHandler(GetUpAlarmService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // If the service has been collected, the message is dropped.
            GetUpAlarmService service = (GetUpAlarmService) serviceRef.get();
            if (service == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    service.rampVolume();
                    break;
                // Message 2 is the auto-stop: it ends sound and vibration and stops the service.
                case 2:
                    service.stopPlayback();
                    service.stopSelf();
                    break;
            }
        }
    }
}
