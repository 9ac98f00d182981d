package com.valbelix.xueba.ui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class StudyFlowTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        // frames (and the looping view animations) advance only with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.login(app, "weibo", "9001");
        // the device's usage-access settings screen, and usage access granted
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName())
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(1).build());
        PreferenceHelper.getInstance(app).putBoolean("boolean_show_study_setting", true);
        PreferenceHelper.getInstance(app).putBoolean("study_shortcut", true);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void timedStudyFromTheHubEndsInSuccessAndSavesARecord() {
        PreferenceHelper.getInstance(app).putString("study_set_time", "0:1");
        int before = studiedSeconds();
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        hub.findViewById(R.id.btn_start_study).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent studying = shadowOf(hub).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), studying.getComponent().getClassName());
        assertEquals(6, AppStatus.getStatus(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.STUDY_START", start.getAction());

        ServiceController<StudyDetectService> service = Robolectric.buildService(StudyDetectService.class, start).create().startCommand(0, 1);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        MonitorTask task = IntentExtras.getParcelable(start, "extra_task", MonitorTask.CREATOR);
        assertEquals(60, task.endTime - task.startTime);
        assertEquals(task.endTime * 1000L, alarm.triggerAtTime);
        Intent success = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.valbelix.xueba.action.STUDY_SUCCESS", success.getAction());

        // The alarm goes off after the minute. The app reads the wall clock, which the test can't
        // move: the session is moved a minute back instead.
        service.withIntent(minutesAgo(success, 1)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, AppStatus.getStatus(app));
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(StudySuccessActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(60, studiedSeconds() - before);

        StudySuccessActivity screen = Robolectric.buildActivity(StudySuccessActivity.class, result).setup().get();
        assertEquals(TimeUtil.formatMinutesColon(60), ((TextView) screen.findViewById(R.id.study_this_time)).getText().toString());
    }

    @Test
    public void givingUpOpensTheFailureScreenWithTheSessionsMinutes() {
        // a one-hour session that began 25 minutes ago, in penalty mode 1; the app is reopened
        StudyMode.setStudyMode(app, 1);
        int now = (int) (System.currentTimeMillis() / 1000);
        MonitorTask task = new MonitorTask();
        task.type = 1;
        task.startTime = now - 25 * 60;
        task.timeOffset = 3600;
        task.endTime = task.startTime + 3600;
        AppStatus.setStatus(app, 6);
        com.valbelix.xueba.common.AppUtils.setMonitorTask(app, task);

        int before = studiedSeconds();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), intent.getComponent().getClassName());
        StudyingActivity studying = Robolectric.buildActivity(StudyingActivity.class, intent).setup().get();
        shadowOf(app).clearStartedServices();

        studying.findViewById(R.id.btn_giveup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent giveUp = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.STUDY_GIVEUP", giveUp.getAction());
        Robolectric.buildService(StudyDetectService.class, giveUp).create().startCommand(0, 1);
        int saved = studiedSeconds() - before;
        assertTrue("saved " + saved, saved >= 25 * 60 && saved < 26 * 60);

        Intent failed = shadowOf(studying).getNextStartedActivity();
        assertEquals(StudyFailedActivity.class.getName(), failed.getComponent().getClassName());
        assertTrue(studying.isFinishing());
        StudyFailedActivity screen = Robolectric.buildActivity(StudyFailedActivity.class, failed).setup().get();
        assertEquals("0 时 25 分", ((TextView) screen.findViewById(R.id.study_this_time)).getText().toString());
    }

    /** Seconds of study stored for the signed-in user around today (the store outlives a test). */
    private int studiedSeconds() {
        String uid = AccountManager.getInstance(app).getUser().uid;
        int today = (int) (TimeUtil.todayStartMillis() / 1000);
        return DaoProvider.getTaskDao(app).countBetween(uid, today - 86400, today + 2 * 86400);
    }

    /** The intent with its task moved back by the given minutes, as the clock would move on. */
    private static Intent minutesAgo(Intent intent, int minutes) {
        MonitorTask task = IntentExtras.getParcelable(intent, "extra_task", MonitorTask.CREATOR);
        task.startTime -= minutes * 60;
        task.endTime -= minutes * 60;
        Intent moved = new Intent(intent);
        IntentExtras.putParcelable(moved, "extra_task", task);
        return moved;
    }
}
