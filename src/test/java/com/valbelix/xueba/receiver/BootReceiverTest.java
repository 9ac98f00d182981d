/*
 * Checks how the app reacts to BOOT_COMPLETED when sleep mode was started before the restart.
 * setUp stores a type 1 alarm and starts sleep mode with it, and boot() sends the broadcast, runs
 * the main looper and picks the DETECT_START service start out of the recorded starts. The first
 * test expects detection to restart for that alarm with status 3 and a one-time alarm whose time
 * has passed to be disabled. The second backdates the sleep start by three hours and expects no
 * restart, status 1 and a notification, and again no restart once the alarm is deleted.
 */
package com.valbelix.xueba.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.config.StudyUtils;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.IntentExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;
    private Alarm sleepAlarm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sleepAlarm = new Alarm(1);
        // The alarm is stored before sleep mode starts; both tests later look it up by alarmId in
        // the store.
        AlarmScheduler.addAlarm(app, sleepAlarm);
        StudyUtils.startSleepMode(app, sleepAlarm);
    }

    /** The device restarts: the system sends the boot broadcast; returns the detection start sent, if any. */
    private Intent boot() {
        // Clears earlier starts, from setUp or a previous boot, so only starts caused by this
        // broadcast are scanned.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the recorded starts and returns the first DETECT_START; other starts are
        // discarded.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if ("com.valbelix.xueba.action.DETECT_START".equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void bootWhileSleepingRestartsTheSleepDetectionAndDisablesAnExpiredOneTimeAlarm() {
        // A one-time get-up alarm whose time passed while the phone was off.
        int onceId = (int) DaoProvider.getCircleStore(app).insert(new Alarm(2));
        // Writes alarm_time straight into alarm_table as now minus 3600000 ms, one hour ago.
        ContentValues passed = new ContentValues();
        passed.put("alarm_time", System.currentTimeMillis() - 3600 * 1000L);
        DaoProvider.getDatabaseAccess(app).update("alarm_table", passed, "_id = ?",
                new String[] { String.valueOf(onceId) });

        Intent detect = boot();

        assertNotNull(detect);
        // The detection start is addressed to this package, and its extra carries the same alarm.
        assertEquals(app.getPackageName(), detect.getPackage());
        Alarm restored = (Alarm) IntentExtras.getParcelable(detect, "extra_alarm", Alarm.CREATOR);
        assertEquals(sleepAlarm.alarmId, restored.alarmId);
        assertEquals(3, AppStatus.getStatus(app));
        assertFalse(DaoProvider.getCircleStore(app).getAlarm(onceId).enabled);
        assertTrue(DaoProvider.getCircleStore(app).getAlarm(sleepAlarm.alarmId).enabled);
    }

    @Test
    public void aSleepBegunMoreThanTwoHoursBeforeTheBootEndsAsASuccessOrWithoutItsAlarmIsDropped() {
        // Backdates the sleep start to three hours before now, past the two-hour mark in the test
        // name.
        PreferenceHelper.getInstance(app).putLong("start_sleep_time_mill",
                System.currentTimeMillis() - 3 * 3600 * 1000L);
        assertNull(boot());
        assertEquals(1, AppStatus.getStatus(app));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());

        // Sleep mode is started again and its alarm deleted; this boot must still restart nothing
        // and leave status 1.
        StudyUtils.startSleepMode(app, sleepAlarm);
        AlarmScheduler.deleteAlarm(app, sleepAlarm.alarmId);
        assertNull(boot());
        assertEquals(1, AppStatus.getStatus(app));
    }
}
