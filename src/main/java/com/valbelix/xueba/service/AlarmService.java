/*
 * Plays an alarm's ringtone and vibration, counts down in one-second ticks, and reports each tick
 * and the final timeout by broadcasts limited to this app's package. Callers use start and stop,
 * which deliver ALARM_ALERT and ALARM_STOP intents to onStartCommand. On the alert path, the Alarm
 * extra is stored in the alarm field before startAlert reads it. Two weakly referenced Handlers
 * drive the timing: one raises the volume each second, and the other decrements countdown each
 * second until it times out. stopAlert clears both handlers' messages, releases the player and
 * cancels vibration; the start, timeout, stop and destroy paths all reuse it.
 */
package com.valbelix.xueba.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.text.TextUtils;

import com.valbelix.xueba.R;
import com.valbelix.xueba.common.Vibration;
import com.valbelix.xueba.config.ServiceRegistry;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.util.IntentExtras;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AlarmService extends BaseService {
    /**
     * The alarm being rung. startAlert reads its sound settings from this field and every
     * broadcast attaches it, so it must be set before startAlert runs.
     */
    private Alarm alarm;
    AlarmBinder binder = new AlarmBinder();
    private Vibrator vibrator;
    /**
     * True from the end of startAlert until stopAlert, which stops and releases the player only
     * while it is set.
     */
    private boolean playing = false;
    private MediaPlayer player;
    private PhoneStateListener phoneListener = new AlarmCallStateListener(this);
    /**
     * Current player volume. startPlayback resets it to 0.1 and raiseVolume adds 0.1 per second.
     */
    private float volume = 0.10F;
    /**
     * Remaining ticks. It is loaded from restMinutes and decremented once per second by
     * onCountdownTick.
     */
    private int countdown;

    private CountdownHandler countdownHandler;
    private VolumeRampHandler volumeHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getCountdown() {
        return countdown;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        ServiceRegistry.register(this);
        // Both handlers must exist before any start command arrives, because startAlert and
        // stopAlert post to them and clear them without null checks.
        countdownHandler = new CountdownHandler(this);
        volumeHandler = new VolumeRampHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sound, vibration and pending ticks before the listener and the registry entry are
        // removed.
        stopAlert();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        ServiceRegistry.unregister();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.d("=========onStartCommand=========");

        // A null intent, as on a sticky restart, skips both actions and only falls through to the
        // default return.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valbelix.xueba.action.service.ALARM_ALERT".equals(action)) {
                alarm = (Alarm) IntentExtras.getParcelable(intent, "extra_alarm", Alarm.CREATOR);
                // When no alarm can be read from the extra, the service stops without asking to be
                // restarted.
                if (alarm == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                }

                startAlert(alarm);
            } else if ("com.valbelix.xueba.action.service.ALARM_STOP".equals(action)) {
                stopAlert();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void raiseVolume() {
        // From the 0.1 set in startPlayback, the volume climbs in roughly nine one-second steps.
        // Rescheduling stops once the volume is no longer below 1.0.
        volume += 0.1f;
        if (player != null) {
            player.setVolume(volume, volume);
        }
        if (volume < 1.0f) {
            volumeHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    private void onCountdownTick() {
        countdown--;
        // Example: with countdown 3, the first tick gives 2 and broadcasts 2, the second
        // broadcasts 1, and the third reaches 0 and times out, three seconds after startAlert. A
        // starting value of zero or less times out on the first tick.
        if (countdown > 0) {
            sendCountdown(countdown);
            countdownHandler.sendEmptyMessageDelayed(2, 1000);
        } else {
            // stopAlert cancels playback and pending messages before the timeout broadcast goes
            // out and the service stops.
            stopAlert();
            sendTimeout();
            stopSelf();
        }
    }

    /**
     * Broadcasts the remaining count along with the current alarm.
     */
    public void sendCountdown(int time) {
        Intent broadcast = new Intent("com.valbelix.xueba.action.br.COUNTDOWN");
        broadcast.setPackage(getPackageName());
        IntentExtras.putParcelable(broadcast, "extra_alarm", alarm);
        broadcast.putExtra("extra_time", time);
        sendBroadcast(broadcast);
    }

    private void sendTimeout() {
        Intent localIntent = new Intent("com.valbelix.xueba.action.br.NOTIF_TIMEOUT");
        localIntent.setPackage(getPackageName());
        IntentExtras.putParcelable(localIntent, "extra_alarm", alarm);
        sendBroadcast(localIntent);
    }

    final void sendCall() {
        Intent localIntent = new Intent("com.valbelix.xueba.action.br.CALL");
        localIntent.setPackage(getPackageName());
        IntentExtras.putParcelable(localIntent, "extra_alarm", alarm);
        sendBroadcast(localIntent);
    }

    private void startAlert(Alarm alarm) {
        // Clears any earlier alert first, so a second ALARM_ALERT replaces the running one instead
        // of stacking players, ticks and volume ramps.
        stopAlert();
        String path;
        Uri uri;
        // Sound plays only when the ringtone is enabled, the alarm is not silent, and the alert
        // URI is non-empty and not the literal "silent". Otherwise only the vibration and the
        // countdown below run.
        if (alarm.ringtoneEnabled && !alarm.silent &&
                !TextUtils.isEmpty(this.alarm.alertUri) &&
                !"silent".equals(this.alarm.alertUri)) {
            path = this.alarm.alertUri;
            uri = null;
            try {
                uri = Uri.parse(path);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            // uri is null only when parse threw; in that case the system default alarm tone is
            // used.
            if (uri == null) {
                logger.d("=========alert is null=========");
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            player = new MediaPlayer();
            // Prompted alarms play once with a completion listener; all others loop until stopped.
            if (this.alarm.prompted) {
                player.setOnCompletionListener(new AlarmCompletionListener(this));
            } else {
                player.setLooping(true);
            }
            player.setAudioStreamType(alarm.audioStreamType);
            try {
                // If the phone is ringing or in a call, the player is released and the service
                // stops. This return also skips the vibration, the playing flag and the countdown.
                if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    player.release();
                    player = null;
                    stopSelf();
                    return;
                }
                player.setDataSource(this, uri);
                startPlayback(player);
            } catch (Exception e) {
                e.fillInStackTrace();
                // Any failure to set the source or to prepare resets the player and tries the
                // bundled fallback ring. If that also fails, the exception is swallowed and the
                // alert continues silently with vibration and countdown.
                try {
                    player.reset();
                    playFallback(getResources(), player, R.raw.fallbackring);
                    startPlayback(player);
                } catch (Exception ex) {
                }

            }
        }

        if (this.alarm.vibrate) {
            // Repeat index 0 makes the pattern loop until vibrator.cancel is called.
            vibrator.vibrate(Vibration.vibratePattern, 0);
        } else {
            vibrator.cancel();
        }

        // Set even when no sound was started; stopAlert checks player for null before releasing
        // it.
        playing = true;
        countdown = this.alarm.restMinutes;
        // The first tick fires one second after the alert starts.
        countdownHandler.sendEmptyMessageDelayed(2, 1000);
    }

    private void startPlayback(MediaPlayer player) throws IOException {
        // prepare is synchronous and throws on a bad source, which sends startAlert into its
        // fallback path.
        player.prepare();
        player.start();
        // The volume restarts at 0.1 for every new playback, so each ramp begins quietly.
        volume = 0.1F;
        player.setVolume(volume, volume);
        volumeHandler.sendEmptyMessageDelayed(1, 1000);
    }

    private void playFallback(Resources res, MediaPlayer player, int resId) throws IOException {
        // Raw resources sit inside the APK, so the descriptor's offset and length select just that
        // entry. The descriptor is closed once the source is set.
        AssetFileDescriptor fallbackRing = res.openRawResourceFd(resId);
        if (fallbackRing != null) {
            player.setDataSource(fallbackRing.getFileDescriptor(), fallbackRing.getStartOffset(), fallbackRing.getLength());
            fallbackRing.close();
        }
    }

    public void stopAlert() {
        // Pending tick and ramp messages are removed first, so no handler callback touches a
        // released player.
        countdownHandler.removeMessages(2);
        volumeHandler.removeMessages(1);
        if (playing) {
            playing = false;
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }

        // Vibration is cancelled whether or not playing was set.
        vibrator.cancel();
    }

    public static void start(Context context, Alarm alarm) {
        Intent intent = new Intent("com.valbelix.xueba.action.service.ALARM_ALERT");
        intent.setPackage(context.getPackageName());
        IntentExtras.putParcelable(intent, "extra_alarm", alarm);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent("com.valbelix.xueba.action.service.ALARM_STOP");
        intent.setPackage(context.getPackageName());
        context.startService(intent);

    }

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service reachable.
     * Message 1 raises the volume.
     */
    private static class VolumeRampHandler extends Handler {
        private WeakReference serviceRef;

        public VolumeRampHandler(AlarmService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AlarmService service = (AlarmService) serviceRef.get();
                    if (service != null && msg.what == 1) {
                        service.raiseVolume();
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Uses the same weak reference for message 2, which runs one countdown tick.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference serviceRef;

        public CountdownHandler(AlarmService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    AlarmService service = (AlarmService) serviceRef.get();
                    if (service != null) {
                        service.onCountdownTick();
                    }
                default:
                    break;
            }
        }
    }

    public class AlarmBinder extends Binder {
        /**
         * Returns the service itself, so clients bound in the same process can call stopAlert or
         * getCountdown directly.
         */
        public AlarmService getService() {
            return AlarmService.this;
        }
    }


}
