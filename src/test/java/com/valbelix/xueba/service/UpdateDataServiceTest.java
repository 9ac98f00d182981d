/*
 * Runs the update service end to end under Robolectric against a local test server that setUp
 * starts for each test and tearDown stops. Each test makes the app request a start in one of three
 * ways: directly, through a Wi-Fi connectivity broadcast, or through an alarm. It then takes the
 * recorded start intent from the shadow application and drives the service by hand, idling the
 * main looper until the service stops itself. The assertions check what the service left behind:
 * the stored splash list the splash screen then shows, audio files on disk, and the per-task done
 * flags.
 */
package com.valbelix.xueba.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.SplashInfo;
import com.valbelix.xueba.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateDataServiceTest {
    private Application app;
    /**
     * Base URL string returned by TestServer.start; the audio test appends media paths to it and
     * tearDown passes it back to stop.
     */
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage reads as mounted before the server starts, since the audio test writes into the
        // audio directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Does the system's part for a start the app asked for: runs the service until it stops itself. */
    private UpdateDataService runStarted(String action) {
        // Each getNextStartedService call removes the intent it returns, so this loop consumes
        // queued starts with other actions until the first one carrying the wanted action, and
        // leaves any later ones queued.
        Intent start = null;
        for (Intent next = shadowOf(app).getNextStartedService(); next != null && start == null;
                next = shadowOf(app).getNextStartedService()) {
            if (action.equals(next.getAction())) {
                start = next;
            }
        }
        // Fails naming the action when the queue empties without a match.
        assertNotNull("not started: " + action, start);
        // Flags 0 and start id 1 mirror the system's first delivery of this intent to a freshly
        // created service.
        ServiceController<UpdateDataService> controller =
                Robolectric.buildService(UpdateDataService.class, start).create().startCommand(0, 1);
        // Waits at most 10 seconds of wall time. Each round advances the main looper's clock 50
        // ms, running whatever is due, then sleeps 10 ms of real time so work outside the looper
        // can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
        // Returns the service even on timeout; a caller that needs the stop checks isStoppedBySelf
        // itself.
        return controller.get();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the whole body; read returns -1 at the end of the stream, which ends the loop.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Lowercase hex MD5. Masking with 0xff keeps each byte non-negative so it prints as exactly
     * two digits, for example byte -1 becomes ff rather than a sign-extended value.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    @Test
    public void theDailyUpdateStoresTheSplashListThatTheSplashThenShows() {
        TestServer.login(app, "weibo", "9001");
        UpdateDataService.startDailyUpdate(app);
        assertTrue(shadowOf(runStarted("com.valbelix.xueba.action.UPDATE_DAILY")).isStoppedBySelf());

        List<SplashInfo> stored = DaoProvider.getUserDao(app).getSplashList();
        assertEquals(1, stored.size());
        // A splash screen built after the update must show the ad area and load the stored entry:
        // the image holds a real bitmap and its tag carries the same splashId.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_ad_layout).getVisibility());
        ImageView ad = (ImageView) splash.findViewById(R.id.splash_screen_ad);
        assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());
        assertEquals(stored.get(0).splashId, ((SplashInfo) ad.getTag()).splashId);
    }

    @Test
    public void theAudioSyncOnWifiSkipsAFileWhoseMd5MatchesReplacesAChangedOneAndDropsOthers() throws Exception {
        // Three files set up the cases: rain.wav is a byte copy of the server's file, stream.wav
        // differs from the server's copy, and wind.wav is the one expected to be dropped.
        File dir = FileConfig.getAudioDir();
        File rain = new File(dir, "rain.wav");
        write(rain, fetch(server + "/media/audio/rain.wav"));
        // A fixed past timestamp. If the sync rewrote rain.wav its modification time would move,
        // so an unchanged value shows the file was skipped.
        long kept = 1500000000000L;
        assertTrue(rain.setLastModified(kept));
        File stream = new File(dir, "stream.wav");
        write(stream, "an older recording".getBytes("UTF-8"));
        File dropped = new File(dir, "wind.wav");
        write(dropped, "no longer listed".getBytes("UTF-8"));

        // The phone joins a Wi-Fi network: the connectivity broadcast starts the audio sync.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to registered receivers; the service start they request is
        // then queued for runStarted.
        shadowOf(Looper.getMainLooper()).idle();
        runStarted("com.valbelix.xueba.action.UPDATE_ADUIO");

        assertEquals(kept, rain.lastModified());
        assertEquals(md5(fetch(server + "/media/audio/stream.wav")), md5(Files.readAllBytes(stream.toPath())));
        assertFalse(dropped.exists());
    }

    @Test
    public void anActionScheduledThroughTheAlarmRunsAndTheServiceStopsOnlyWhenEveryTaskIsDone() {
        TestServer.login(app, "weibo", "9001");
        long due = System.currentTimeMillis() + 10000;
        UpdateDataService.scheduleAction(app, "com.valbelix.xueba.action.UPDATE_EXP", due);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduleAction set; its PendingIntent's saved intent is what the system would
        // deliver, and the service below is built from it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());

        // The alarm goes off while a favourites sync and a profile refresh are asked for too.
        ServiceController<UpdateDataService> service = Robolectric.buildService(UpdateDataService.class,
                shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        // These two requests only queue start intents on the shadow application while the service
        // built from the alarm intent is already running.
        UpdateDataService.startFavorSync(app, true);
        UpdateDataService.startUserInfoRefresh(app);
        // Start id 1 went to the alarm intent, so the queued starts continue from 2.
        int startId = 2;
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            service.withIntent(next).startCommand(0, startId++);
        }
        // Exactly two starts were queued and delivered to the same instance, with ids 2 and 3,
        // leaving the counter at 4.
        assertEquals(4, startId);
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // All three tasks' done flags must be set once the service has stopped itself.
        assertTrue(service.get().expDone && service.get().favorDone && service.get().refreshDone);
    }
}
