/*
 * Drives AlarmReceiver through a test server and the AlarmClock helper and checks what ringing an
 * alarm of each type produces: the ringing screen, the action of the started ring service, the app
 * status and notification 100. A second test holds the phone in a call and checks that the alarm
 * moves forward by a per-type number of minutes and that this time is also stored as the snooze
 * time. A third checks that a type 3 alarm at status 6, or a type 1 alarm with no login, opens
 * nothing. Every loop round and test ends by deleting its alarm and setting status back to 1, so
 * the next round starts from the same state.
 */
package com.valbelix.xueba.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.service.AlarmService;
import com.valbelix.xueba.ui.study.NotifActivity;
import com.valbelix.xueba.ui.tools.GetUpAlarmingActivity;
import com.valbelix.xueba.ui.tools.SleepAlarmingActivity;
import com.valbelix.xueba.util.AlarmScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An alarm's time comes: AlarmManager wakes AlarmWakeUpReceiver, which hands on to AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the handle returned by TestServer.start, which tearDown needs to stop that server.
     */
    private String server;

    @Before
    public void setUp() {
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void wakeUpOpensTheRingingScreenOfEachType() {
        TestServer.login(app, "weibo", "9001");
        // Each row holds an alarm type, the ringing activity expected, the expected action of the
        // started service and the status expected after ringing; for example, type 2 expects
        // GetUpAlarmingActivity, the GETUP_ALARM_ALERT action and status 8.
        Object[][] types = {
                {1, SleepAlarmingActivity.class, "com.valbelix.xueba.action.service.ALARM_ALERT", 5},
                {2, GetUpAlarmingActivity.class, "com.valbelix.xueba.action.GETUP_ALARM_ALERT", 8},
                {3, NotifActivity.class, "com.valbelix.xueba.action.service.ALARM_ALERT", 10}};
        for (Object[] type : types) {
            Alarm alarm = AlarmClock.save(app, (Integer) type[0]);
            AlarmClock.ring(app);

            // The shadow hands out recorded activity starts one at a time, so this reads the start
            // made by this round's ring.
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) type[1]).getName(), screen.getComponent().getClassName());
            Intent ring = shadowOf(app).getNextStartedService();
            assertEquals(type[2], ring.getAction());
            assertEquals(type[3], AppStatus.getStatus(app));
            assertTrue(notifications().getNotification(100) != null);
            // A live service is built and its binder registered only when the started intent
            // resolves to AlarmService, so the ringing screen built below can bind to it; for
            // other rows the screen is built without one.
            if (AlarmService.class.getName().equals(ringing(ring))) {
                // the ringing screen binds the ring service that was started
                AlarmService service = Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1).get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmService.class), service.onBind(ring));
            }
            // setup runs the screen through create, start and resume; isFinishing staying false
            // shows it kept the intent instead of closing at once.
            Activity ringing = Robolectric.buildActivity(((Class<?>) type[1]).asSubclass(Activity.class), screen).setup().get();
            assertFalse(ringing.isFinishing());
            // the one-shot alarm is spent and nothing else is armed
            assertNull(AlarmClock.wakeUp(app));

            AppStatus.setStatus(app, 1);
            AlarmScheduler.deleteAlarm(app, alarm.alarmId);
            // Clearing the started services means the next round's getNextStartedService sees only
            // its own start.
            shadowOf(app).clearStartedServices();
        }
    }

    @Test
    public void duringACallTheAlarmIsPostponedByItsTypesMinutes() {
        TestServer.login(app, "weibo", "9001");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Each row is type, minutes and expected status: type 1 moves by 10 minutes and leaves
        // status 2, and type 3 moves by 5 minutes and leaves status 11.
        int[][] postpones = {{1, 10, 2}, {3, 5, 11}};
        for (int[] postpone : postpones) {
            Alarm alarm = AlarmClock.save(app, postpone[0]);
            // before and after bracket the ring so the check allows for the clock moving during
            // it; for type 1, the new trigger must lie between before + 600000 and after + 600000
            // ms.
            long before = System.currentTimeMillis();
            AlarmClock.ring(app);
            long after = System.currentTimeMillis();

            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(postpone[2], AppStatus.getStatus(app));
            long again = AlarmClock.wakeUp(app).triggerAtTime;
            assertTrue(again >= before + postpone[1] * 60000L && again <= after + postpone[1] * 60000L);
            assertEquals(again, PreferenceHelper.getInstance(app).getLong("pre_snooze_time", -1));

            // Clears the snooze with -1 values and resets status and the alarm before the next
            // row.
            AlarmScheduler.setSnooze(app, -1, -1L);
            AppStatus.setStatus(app, 1);
            AlarmScheduler.deleteAlarm(app, alarm.alarmId);
        }

        // A type 2 alarm during a call also opens no screen, but it posts notification 100 with
        // the get-up title instead.
        Alarm getUp = AlarmClock.save(app, 2);
        AlarmClock.ring(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification notice = notifications().getNotification(100);
        assertEquals("今天的起床时间到了", shadowOf(notice).getContentTitle().toString());
        AlarmScheduler.deleteAlarm(app, getUp.alarmId);
    }

    @Test
    public void aSleepAlarmWithoutASessionOrWhileBusyShowsNothing() {
        Alarm studying = AlarmClock.save(app, 3);
        AppStatus.setStatus(app, 6);
        AlarmClock.ring(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Ringing leaves status 6 as it was.
        assertEquals(6, AppStatus.getStatus(app));
        AlarmScheduler.deleteAlarm(app, studying.alarmId);
        AppStatus.setStatus(app, 1);

        // signed out: the sleep alarm needs a session
        Alarm sleep = AlarmClock.save(app, 1);
        AlarmClock.ring(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        // No login was made in this test, so status stays 1.
        assertEquals(1, AppStatus.getStatus(app));
        AlarmScheduler.deleteAlarm(app, sleep.alarmId);
    }

    /** The class of the service the intent starts in this app. */
    private String ringing(Intent intent) {
        // resolveService matches the intent against this app's manifest; the caller compares the
        // returned class name with AlarmService.
        return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
