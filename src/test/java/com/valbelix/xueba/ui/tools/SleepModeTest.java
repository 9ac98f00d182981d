/*
 * Exercises the sleep alarm against the test server. Each test saves an alarm, rings it to the
 * bedtime screen and drives it by looper time, taps, slides, a phone call or the detection
 * service. startSleepMode builds SleepDetectService by hand and registers its binder, so
 * SleepingActivity's bind reaches that instance. The detect controller it keeps is the one the
 * success test later sends the scheduled intent to. The startedService helpers scan every recorded
 * start and return the last match, so earlier starts in the same test do not hide later ones.
 */
package com.valbelix.xueba.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.receiver.AlarmClock;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.study.HintActivity;
import com.valbelix.xueba.service.CheckSleepService;
import com.valbelix.xueba.service.SleepDetectService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The sleep alarm's bedtime screen, the sleep session it starts, and giving it up. */
@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String server;

    @Before
    public void setUp() {
        server = TestServer.start(app);
        TestServer.login(app, "weibo", "9001");
        // Every test starts with an alarm saved with argument 1, which the ring helper then sets
        // off.
        AlarmClock.save(app, 1);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void bedtimeCountdownRunsOutIntoSleepMode() {
        SleepAlarmingActivity bedtime = ringAndOpenBedtimeScreen();
        String left = app.getString(R.string.alarm_time_left_snooze);
        // The hint counts down from 30; after one second of looper time it reads 29, and the
        // notification shows the same count.
        assertEquals("30" + left, bedtime.hintText.getText().toString());
        idleFor(1);
        assertEquals("29" + left, bedtime.hintText.getText().toString());
        assertEquals("29" + app.getString(R.string.alarm_time_left),
                shadowOf(notifications().getActiveNotifications()[0].getNotification()).getContentText().toString());

        // The remaining 29 seconds run the count out: the screen closes, status goes to 3,
        // SleepingActivity opens and detection starts.
        idleFor(29);
        assertTrue(bedtime.isFinishing());
        assertEquals(3, AppStatus.getStatus(app));
        assertEquals(SleepingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(startedService("com.valbelix.xueba.action.DETECT_START"));
    }

    @Test
    public void bedtimeScreenSnoozesTenMinutesOrSlidesIntoSleepMode() {
        SleepAlarmingActivity bedtime = ringAndOpenBedtimeScreen();
        long before = System.currentTimeMillis();
        // Tapping the hint snoozes and closes the screen: status becomes 2, the next ring is ten
        // minutes on, and the ringing is stopped through the ALARM_STOP service action.
        bedtime.hintText.performClick();
        assertTrue(bedtime.isFinishing());
        assertEquals(2, AppStatus.getStatus(app));
        long again = AlarmClock.wakeUp(app).triggerAtTime;
        assertTrue(again >= before + 600000L && again <= System.currentTimeMillis() + 600000L);
        assertNotNull(startedService("com.valbelix.xueba.action.service.ALARM_STOP"));

        // ten minutes later it rings again, and this time the user slides
        AppStatus.setStatus(app, 1);
        bedtime = ringAndOpenBedtimeScreen();
        AlarmClock.slide(bedtime.slideView);
        assertTrue(bedtime.isFinishing());
        assertEquals(3, AppStatus.getStatus(app));
        assertEquals(SleepingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void givingUpSleepModeOpensTheFailureScreenWhichAsksForAShare() {
        SleepingActivity sleeping = startSleepMode();
        sleeping.giveupButton.performClick();
        // Confirms the give-up dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        idle();

        assertTrue(sleeping.isFinishing());
        assertNotNull(startedService("com.valbelix.xueba.action.DETECT_GIVEUP"));
        Intent failed = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepFailedActivity.class.getName(), failed.getComponent().getClassName());
        SleepFailedActivity screen = Robolectric.buildActivity(SleepFailedActivity.class, failed).setup().get();
        assertEquals("分享", screen.okButton.getText().toString());
        // Back is swallowed on the failure screen: it stays open and a toast explains why.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.sleep_failed_back_hint), ShadowToast.getTextOfLatestToast());
        // sharing lets the user leave
        screen.okButton.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallWhileTheBedtimeScreenRingsPostponesItTenMinutes() {
        SleepAlarmingActivity bedtime = ringAndOpenBedtimeScreen();
        long before = System.currentTimeMillis();
        // An incoming call must close the bedtime screen and snooze ten minutes, the same as a
        // tap.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Lets the main looper deliver the call-state change.
        idle();
        assertTrue(bedtime.isFinishing());
        assertEquals(2, AppStatus.getStatus(app));
        long again = AlarmClock.wakeUp(app).triggerAtTime;
        assertTrue(again >= before + 600000L && again <= System.currentTimeMillis() + 600000L);
    }

    @Test
    public void duringSleepModeAnotherAppIsSentHomeBehindAHint() {
        startSleepMode();
        Steps.install("org.example.game", "Game");
        Steps.used("org.example.game", System.currentTimeMillis());

        // The sleep session starts CheckSleepService; the test builds it from that start intent
        // and runs its command.
        Intent check = startedService(CheckSleepService.class);
        ServiceController<CheckSleepService> checker = Robolectric.buildService(CheckSleepService.class, check).create().startCommand(0, 1);
        try {
            Intent hint = null;
            // The deadline uses wall-clock time: idle() runs whatever the timer has posted, and
            // Thread.yield gives its thread a turn.
            long deadline = System.currentTimeMillis() + 10000;
            // the checker's timer broadcasts every half second
            while (hint == null && System.currentTimeMillis() < deadline) {
                idle();
                Intent started = shadowOf(app).getNextStartedActivity();
                // Only a started HintActivity counts; any other started activity is dropped from
                // the queue.
                if (started != null && started.getComponent().getClassName().equals(HintActivity.class.getName())) {
                    hint = started;
                }
                Thread.yield();
            }
            assertNotNull(hint);
            assertEquals("Game", hint.getStringExtra("name"));
        } finally {
            // Always sends the stop command, even when an assertion fails, so the checker's timer
            // does not outlive the test.
            checker.withIntent(new Intent(app, CheckSleepService.class).putExtra("switch", "stop_check_service")).startCommand(0, 2);
        }
    }

    @Test
    public void sleepModeSucceedsTwoHoursAfterItStarted() {
        SleepingActivity sleeping = startSleepMode();
        // The start time stored when sleep mode began, or -1 if none is stored.
        long start = PreferenceHelper.getInstance(app).getLong("start_sleep_time_mill", -1);
        ShadowAlarmManager.ScheduledAlarm end = null;
        // Finds the alarm scheduled for the success action, keeping the last one if there are
        // several.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager()).getScheduledAlarms()) {
            if ("com.valbelix.xueba.action.DETECT_SUCCESS".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                end = scheduled;
            }
        }
        assertNotNull(end);
        // Success must be due exactly two hours, 7,200,000 ms, after the stored start.
        assertEquals(start + 2 * 3600 * 1000L, end.triggerAtTime);

        // Delivers the scheduled intent to the detection service by hand, as the alarm firing
        // would; startId 2 follows the 1 used when the service was created.
        detect.withIntent(shadowOf(end.operation).getSavedIntent()).startCommand(0, 2);
        idle();
        assertEquals(1, AppStatus.getStatus(app));
        // On success the give-up button is relabelled, and tapping it then closes the screen.
        assertEquals(app.getString(R.string.sleep_success_btn), sleeping.giveupButton.getText().toString());
        sleeping.giveupButton.performClick();
        assertTrue(sleeping.isFinishing());
    }

    /**
     * Assigned by startSleepMode, so it is set only in tests that called it.
     */
    private ServiceController<SleepDetectService> detect;

    /** Rings the sleep alarm, slides into sleep mode and opens the sleeping screen. */
    private SleepingActivity startSleepMode() {
        SleepAlarmingActivity bedtime = ringAndOpenBedtimeScreen();
        AlarmClock.slide(bedtime.slideView);
        Intent sleepingIntent = shadowOf(app).getNextStartedActivity();
        Intent detectStart = startedService("com.valbelix.xueba.action.DETECT_START");
        // The detection service is built from its own start intent, and its binder is handed to
        // the shadow so SleepingActivity's bindService connects to this instance.
        detect = Robolectric.buildService(SleepDetectService.class, detectStart).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SleepDetectService.class), detect.get().onBind(detectStart));
        SleepingActivity sleeping = Robolectric.buildActivity(SleepingActivity.class, sleepingIntent).setup().get();
        // Lets the bind and the first screen update run before the button label is checked.
        idle();
        assertEquals(app.getString(R.string.sleep_giveup_btn), sleeping.giveupButton.getText().toString());
        return sleeping;
    }

    private SleepAlarmingActivity ringAndOpenBedtimeScreen() {
        SleepAlarmingActivity bedtime = AlarmClock.ringAndOpen(app, SleepAlarmingActivity.class);
        // Idles so the work the screen posts on opening has run before the caller looks at it.
        idle();
        return bedtime;
    }

    /** The last intent that started the service class, or null. */
    private Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            // Intents started without a component are skipped.
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                found = started;
            }
        }
        return found;
    }

    /** The last service intent started with the action, or null. */
    private Intent startedService(String action) {
        Intent found = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            // Calling equals on the action guards against started intents that have no action.
            if (action.equals(started.getAction())) {
                found = started;
            }
        }
        return found;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void idleFor(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
