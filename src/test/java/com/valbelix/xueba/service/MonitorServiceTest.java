/*
 * Checks MonitorService's per-app usage count and how it reacts past the daily limit. Steps
 * installs two packages and fakes the usage stats; foreground makes each call name a newer
 * last-used app; poll sends the MONITOR broadcast that CheckMonitorService would send; row reads
 * today's counted record for a package. Each test calls startMonitoring first, which asserts that
 * MonitorService starts CheckMonitorService with start_check_service. One test counts seconds
 * until the screen goes off; the other sets int_monitor_time to 60 with DICT whitelisted, then
 * checks the notification, its target screen, and the once-a-day hint after the setting changes.
 */
package com.valbelix.xueba.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.AppUsage;
import com.valbelix.xueba.ui.monitor.MonitorActivity;
import com.valbelix.xueba.ui.monitor.MonitorHintActivity;
import com.valbelix.xueba.ui.monitor.MonitorSettingActivity;
import com.valbelix.xueba.ui.Screens;
import com.valbelix.xueba.R;
import com.valbelix.xueba.util.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The usage monitor: follows the foreground app, adds its seconds for today, acts past the limit. */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private static final String GAME = "com.example.game";
    private static final String DICT = "com.youdao.dict";
    private Application app;
    /**
     * The last-used time passed to Steps.used; it only grows, so each foreground call names a
     * newer app.
     */
    private long used;

    @Before
    public void setUp() {
        AppSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        Steps.install(GAME, "Game");
        Steps.install(DICT, "Dict");
    }

    /** The system's usage stats now name pkg as the app used last. */
    private void foreground(String pkg) {
        Steps.used(pkg, ++used);
    }

    /** A tick of the poll CheckMonitorService sends. */
    private void poll() {
        app.sendBroadcast(new Intent("com.valbelix.xueba.action.br.MONITOR").setPackage(app.getPackageName()));
        Steps.idle();
    }

    private static int today() {
        // Today's start in whole seconds, the key getRecords reads by.
        return (int) (TimeUtil.todayStartMillis() / 1000);
    }

    private AppUsage row(String pkg) {
        for (AppUsage usage : DaoProvider.getCacheDao(app).getRecords(today())) {
            // Records with no uses are skipped, so row returns null for an app never counted,
            // which the whitelist check relies on.
            if (pkg.equals(usage.packageName) && usage.dayUseFrequency > 0) {
                return usage;
            }
        }
        return null;
    }

    /** Starts monitoring as the boot receiver and the settings screen do. */
    private void startMonitoring() {
        MonitorService.requestStart(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.MONITOR_START", start.getAction());
        // Builds the service from the recorded start; its startCommand makes the
        // CheckMonitorService start read next.
        Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(CheckMonitorService.class.getName(), check.getComponent().getClassName());
        assertEquals("start_check_service", check.getStringExtra("switch"));
    }

    @Test
    public void secondsInTheForegroundAppAreAddedToItsRowForTodayWhenTheScreenGoesOff() throws Exception {
        foreground(GAME);
        startMonitoring();
        // Sleeping just over one second means at least 1 second has passed in GAME; the check
        // accepts 1 to 59.
        Thread.sleep(1100);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Steps.idle();

        AppUsage game = row(GAME);
        assertTrue(game.dayUseTime >= 1 && game.dayUseTime < 60);
        assertEquals(1, game.dayUseFrequency);
        assertEquals("Game", game.label);
        // Screen off also sends stop_check_service to the checker.
        assertEquals("stop_check_service", shadowOf(app).getNextStartedService().getStringExtra("switch"));
    }

    @Test
    public void pastTheDailyLimitTheChosenActionHappensAndAWhitelistedAppIsNeverCounted() {
        PreferenceHelper.getInstance(app).putInt("int_monitor_time", 60);
        PreferenceHelper.getInstance(app).putString("white_list", DICT);
        // GAME already has 120 recorded for today, above the limit of 60, before monitoring
        // begins.
        DaoProvider.getCacheDao(app).addUsageTime(GAME, 120, true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // a whitelisted app in front: nothing happens however long the day's use is
        foreground(GAME);
        startMonitoring();
        foreground(DICT);
        // With DICT in front, two polls post no notification 101 and open no screen.
        poll();
        poll();
        assertNull(shadowOf(notifications).getNotification(101));
        assertNull(shadowOf(app).getNextStartedActivity());

        // another app in front: the default action, one notification a day, which opens the overview
        foreground(GAME);
        // With GAME in front, two polls post notification 101, whose intent opens MonitorActivity,
        // and DICT still has no counted row.
        poll();
        poll();
        Notification warning = shadowOf(notifications).getNotification(101);
        Intent open = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(MonitorActivity.class.getName(), open.getComponent().getClassName());
        assertNull(row(DICT));

        // "remind once", chosen in the settings: the time's-up screen, once a day
        MonitorSettingActivity settings = Robolectric.buildActivity(MonitorSettingActivity.class).setup().get();
        // Clicking the row titled with dialog_title_monitor_exceed opens a list dialog; item 1 is
        // the remind-once choice.
        Screens.withText(settings.getWindow().getDecorView(), app.getString(R.string.dialog_title_monitor_exceed)).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(1);
        poll();
        assertEquals(MonitorHintActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second poll on the same day opens nothing more.
        poll();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
