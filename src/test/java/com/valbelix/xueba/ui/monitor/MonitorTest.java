/*
 * Robolectric tests of the phone-time monitor screens. setUp resets the app singletons and
 * installs two packages, Game and Chat, whose usage the tests add through the cache DAO or the
 * monitor_app table. The screens are driven with clicks followed by idle, follow for the activity
 * a screen started, and until to poll list text built by texts. The tests cover the routed
 * overview with its week chart and week list, the week list under a Monday-first locale, the
 * monitoring switch with usage access and the monitor service, the time's-up screen, and the guide
 * that MainActivity shows only once.
 */
package com.valbelix.xueba.ui.monitor;

import static com.valbelix.xueba.Steps.follow;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.texts;
import static com.valbelix.xueba.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.service.MonitorService;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.Screens;
import com.valbelix.xueba.util.UrlRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

/** The phone-time screens: overview, week list, settings, the time's-up screen, the usage-access guide. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private Application app;

    @Before
    public void setUp() {
        AppSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        Steps.install("com.example.game", "Game");
        Steps.install("com.example.chat", "Chat");
    }

    /**
     * Idling after the click lets posted work, such as dialogs and started activities, settle
     * before the test inspects the screen.
     */
    private static void click(Activity screen, String label) {
        Screens.withText(screen.getWindow().getDecorView(), label).performClick();
        idle();
    }

    @Test
    public void theRouteOpensTodaysUseAgainstTheLimitWithTheWeekChartAndTheWeekList() {
        // Turning monitoring on first makes the overview show the exceed hint rather than the
        // monitor_off hint that the switch test sees.
        PreferenceHelper.getInstance(app).putBoolean("boolean_monitor_on", true);
        // Worked numbers: 3000 s is 50 min for Game and 1500 s is 25 min for Chat, 75 min in all,
        // shown as "01:15". Against the default 01:00 limit that leaves "00:15" in the time-left
        // field.
        DaoProvider.getCacheDao(app).addUsageTime("com.example.game", 3000, true);
        DaoProvider.getCacheDao(app).addUsageTime("com.example.chat", 1500, true);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The route is fired from a bare activity, and follow then picks up the MonitorActivity it
        // started.
        UrlRouter.routeUrl(home, "valbelix://app.example/monitor", null);
        MonitorActivity monitor = (MonitorActivity) follow(home);

        assertEquals("01:15", ((TextView) monitor.findViewById(R.id.item_monitor_total_time)).getText().toString());
        assertEquals("01:00", ((TextView) monitor.findViewById(R.id.item_monitor_time)).getText().toString());
        assertEquals("00:15", ((TextView) monitor.findViewById(R.id.item_monitor_time_left)).getText().toString());
        assertEquals(app.getString(R.string.monitor_time_hint_exceed),
                ((TextView) monitor.findViewById(R.id.item_monitor_text_hint)).getText().toString());
        ListView today = (ListView) monitor.findViewById(R.id.listview);
        // startsWith is used because the list holds a further row after the apps, the one clicked
        // further down to open the week list.
        until(() -> texts(today).startsWith("Game\n00:50/1次\nChat\n00:25/1次\n"));

        // The second radio button moves the pager to page 1, the week chart.
        monitor.findViewById(R.id.item_monitor_radio_two).performClick();
        idle();
        assertEquals(1, ((ViewPager) monitor.findViewById(R.id.viewpager)).getCurrentItem());
        LinearLayout week = (LinearLayout) monitor.getSupportFragmentManager().getFragments().get(1).getView()
                .findViewById(R.id.root);
        // The chart view is added as a second child of the root only once it is built, so the test
        // waits for the count to reach 2.
        until(() -> week.getChildCount() == 2);
        assertTrue(week.getChildAt(1) instanceof org.achartengine.b_2);

        // a row of the week's first day counts in the week list too
        Calendar sunday = Calendar.getInstance();
        // Setting day 1 (Calendar.SUNDAY) and zeroing the time fields gives midnight of that day
        // in the current week. Where weeks start on Sunday, that is the week's first instant.
        sunday.set(Calendar.DAY_OF_WEEK, 1);
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        ContentValues row = new ContentValues();
        row.put("app_package", "com.example.chat");
        row.put("day_use_time", 600);
        row.put("day_use_frequency", 1);
        // app_date is stored in seconds, so milliseconds are divided by 1000 and the result cast
        // to int.
        row.put("app_date", (int) (sunday.getTimeInMillis() / 1000));
        // Chat's week total becomes 600 s + 1500 s = 2100 s, that is 35 min, and its count becomes
        // 1 + 1 = 2, giving "00:35/2次"; Game stays at 00:50 with one use.
        DaoProvider.getDatabaseAccess(app).insert("monitor_app", row);
        // The last row is fetched through the adapter's getView and clicked directly, which does
        // not depend on that row being laid out on screen.
        today.getAdapter().getView(today.getAdapter().getCount() - 1, null, today).performClick();
        MonitorWeekActivity weekList = (MonitorWeekActivity) follow(monitor);
        ListView rows = (ListView) weekList.findViewById(R.id.listview);
        // equals rather than startsWith: the week list must hold exactly these two rows.
        until(() -> texts(rows).equals("Game\n00:50/1次\nChat\n00:35/2次\n"));
    }

    @Test
    public void theWeekListHoldsTodaysUseWhereWeeksStartOnMonday() {
        Locale locale = Locale.getDefault();
        // Weeks start on Monday in the FRANCE locale. The finally block restores the previous
        // default so later tests keep their locale.
        Locale.setDefault(Locale.FRANCE);
        try {
            DaoProvider.getCacheDao(app).addUsageTime("com.example.game", 3000, true);
            MonitorWeekActivity weekList = Robolectric.buildActivity(MonitorWeekActivity.class).setup().get();
            ListView rows = (ListView) weekList.findViewById(R.id.listview);
            // Today's Game use has to appear even when the week is counted from Monday.
            until(() -> texts(rows).startsWith("Game\n"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theSwitchStartsMonitoringOnlyWithUsageAccessAndTurningItOffStopsTheService() {
        Steps.usageAccessPage();
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        assertEquals(app.getString(R.string.monitor_off),
                ((TextView) monitor.findViewById(R.id.item_monitor_text_hint)).getText().toString());
        // item_monitor_linear opens the settings screen, which follow then returns.
        monitor.findViewById(R.id.item_monitor_linear).performClick();
        MonitorSettingActivity settings = (MonitorSettingActivity) follow(monitor);

        // no usage access yet: the switch stays off and the guide leads to the system page
        click(settings, app.getString(R.string.monitor_limit));
        // With the switch still off and no service started, the only effect of the click is the
        // guide dialog.
        assertFalse(((com.valbelix.xueba.view.SwitchButton) settings.findViewById(R.id.switch_button)).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.dialog_btn_ok).performClick();
        // The guide's OK button sends the user to the system usage-access settings page.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Steps.used("com.example.chat", 1);
        // Once Steps.used has recorded a use, the same click turns monitoring on, stores the flag
        // and starts the service with the start action.
        click(settings, app.getString(R.string.monitor_limit));
        assertTrue(PreferenceHelper.getInstance(app).getBoolean("boolean_monitor_on", false));
        assertEquals("com.valbelix.xueba.action.MONITOR_START", shadowOf(app).getNextStartedService().getAction());

        // A third click toggles monitoring off and sends the stop action.
        click(settings, app.getString(R.string.monitor_limit));
        assertFalse(PreferenceHelper.getInstance(app).getBoolean("boolean_monitor_on", true));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.MONITOR_STOP", stop.getAction());
        // The stop intent is run through a real service instance to check that the service stops
        // itself and then starts another service whose "switch" extra is "stop_check_service".
        MonitorService service = Robolectric.buildService(MonitorService.class, stop).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("stop_check_service", shadowOf(app).getNextStartedService().getStringExtra("switch"));

        click(settings, app.getString(R.string.monitor_privacy));
        // The privacy entry opens a screen whose url extra points at the privacy page.
        assertTrue(shadowOf(settings).getNextStartedActivity().getStringExtra("url").contains("/page/quantian?"));
    }

    @Test
    public void theTimesUpScreenTellsTheOverrunAndLetsTheUserGoOnOrLeave() {
        // Worked numbers: 3600 + 600 s is 70 min against the default 60-min limit, a 10-minute
        // overrun, which is the figure the hint text must contain.
        DaoProvider.getCacheDao(app).addUsageTime("com.example.game", 3600 + 600, true);
        MonitorHintActivity hint = Robolectric.buildActivity(MonitorHintActivity.class).setup().get();
        assertTrue(texts(hint.getWindow().getDecorView()).contains("超过限时10分钟"));
        hint.findViewById(R.id.item_monitor_text_continue).performClick();
        assertTrue(hint.isFinishing());
        // Choosing to go on finishes the screen and stores a check time above zero.
        assertTrue(PreferenceHelper.getInstance(app).getLong("long_time_monitor_check", 0) > 0);

        // With the exceed setting at 3 the continue option is hidden, leaving only exit, which
        // opens the home screen.
        PreferenceHelper.getInstance(app).putInt("int_monitor_exceed", 3);
        hint = Robolectric.buildActivity(MonitorHintActivity.class).setup().get();
        assertEquals(View.GONE, hint.findViewById(R.id.item_monitor_text_continue).getVisibility());
        hint.findViewById(R.id.item_monitor_text_exit).performClick();
        assertTrue(shadowOf(hint).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(hint.isFinishing());
    }

    @Test
    public void theFirstStartWithMonitoringOnButNoUsageAccessShowsTheGuideOnce() {
        String server = TestServer.start(app);
        try {
            TestServer.login(app, "weibo", "9001");
            Steps.usageAccessPage();
            MonitorSettingActivity settings = Robolectric.buildActivity(MonitorSettingActivity.class).setup().get();
            // Turning monitoring on from the settings screen finishes that screen while usage
            // access is still missing.
            click(settings, app.getString(R.string.monitor_turn_on));
            assertTrue(settings.isFinishing());

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling lets the new MainActivity post and show its guide dialog.
            idle();
            Dialog guide = ShadowDialog.getLatestDialog();
            assertTrue(texts(guide.getWindow().getDecorView()).contains("您已开启全天监督功能"));
            guide.findViewById(R.id.dialog_btn_ok).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            // MainActivity may open other screens while it starts, so those intents are skipped
            // until the usage-access settings intent turns up.
            while (next != null && !Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(next.getAction())) {
                next = shadowOf(main).getNextStartedActivity(); // what the start itself opened
            }
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next.getAction());

            // After the guide is dismissed, a second MainActivity must not open a new dialog: the
            // latest dialog is still the old one, so the guide shows only once.
            guide.dismiss();
            Robolectric.buildActivity(MainActivity.class).setup();
            idle();
            assertEquals(guide, ShadowDialog.getLatestDialog());
        } finally {
            TestServer.stop(server);
        }
    }
}
