/*
 * Robolectric tests walk through the study screens against a local TestServer. They cover the
 * first-start guide (penalty mode, whitelist, session start), removal from the whitelist, the
 * studying screen's rank fetch and links, and the settings for mode and reminder sound. setUp
 * pauses the Choreographer, starts the server and logs in, goes through the usage-access page,
 * records usage for this app and turns on the study_shortcut preference; tearDown stops the
 * server. Frames advance only with the looper clock, so nextFrame and openAppPicker step it 20 ms
 * at a time and poll against a ten-second wall-clock deadline. Outcomes are read from
 * PreferenceHelper keys, AppStatus, StudyMode and the intents the shadows record.
 */
package com.valbelix.xueba.ui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.ui.FragmentContentActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.view.SwitchButton;
import com.valbelix.xueba.view.TitleView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest {
    private Application app;
    /**
     * The handle TestServer.start returns, kept so tearDown stops that same server.
     */
    private String server;

    @Before
    public void setUp() {
        // frames (and the looping view animations) advance only with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.login(app, "weibo", "9001");
        Steps.usageAccessPage();
        Steps.used(app.getPackageName(), 1);
        PreferenceHelper.getInstance(app).putBoolean("study_shortcut", true);
    }

    @After
    public void tearDown() {
        // Each test gets its own server, because setUp starts a new one and this stops it.
        TestServer.stop(server);
    }

    @Test
    public void firstStartGoesThroughThePenaltyModeAndWhitelistGuideIntoStudying() {
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        hub.findViewById(R.id.btn_start_study).performClick();
        // On first start the hub's start button opens the guide instead of the studying screen.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(StudyGuideActivity.class.getName(), intent.getComponent().getClassName());

        StudyGuideActivity guide = Robolectric.buildActivity(StudyGuideActivity.class, intent).setup().get();
        // no mode chosen yet: the guide stays on the mode page
        guide.onRightClick();
        assertEquals(guide.getString(R.string.mode_study_none), ShadowToast.getTextOfLatestToast());
        // With no mode chosen, the right button only shows the toast and currentPage stays 1.
        assertEquals(1, guide.currentPage);

        // the rude mode asks first
        guide.findViewById(R.id.linear_mode_rude).performClick();
        // Tapping the rude mode on its own leaves the stored mode at -1; it becomes 1 only after
        // the dialog's OK.
        assertEquals(-1, StudyMode.getStudyMode(app));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        // A second of looper time lets work posted by the OK button run before the mode, the page
        // and the fragment are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, StudyMode.getStudyMode(app));
        assertEquals(2, guide.currentPage);
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentWhiteList);

        // "+" lists the launchable apps; the reader is ticked and saved as the whitelist
        installLauncherApp("com.example.reader", "Reader");
        ((TitleView) guide.findViewById(R.id.title)).rightButton.performClick();
        // The wait is bounded by ten seconds of wall-clock time. If the picker never appears, the
        // loop ends and the lines below fail.
        long deadline = System.currentTimeMillis() + 10000;
        // (a progress dialog shows while the apps load)
        while ((ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && System.currentTimeMillis() < deadline) {
            // The loop ends once the latest alert dialog exists and is no longer the
            // ProgressDialog shown while the apps load.
            nextFrame();
        }
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView apps = (ListView) picker.findViewById(R.id.listview);
        // The picker lists exactly the one app that installLauncherApp registered as launchable.
        assertEquals(1, apps.getAdapter().getCount());
        shadowOf(apps).performItemClick(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One frame lets the save reach the preferences and the whitelist list before they are
        // read.
        nextFrame();
        // white_list holds the ticked app's package name.
        assertEquals("com.example.reader", PreferenceHelper.getInstance(app).getString("white_list", null));
        ListView whitelist = (ListView) guide.findViewById(R.id.listview);
        assertEquals(1, whitelist.getAdapter().getCount());

        // next: a one-hour timed session (the hub's default) starts
        guide.findViewById(R.id.linear_delete).performClick();
        // The guide's last step starts StudyingActivity with a MonitorTask of type 1 whose end
        // minus start is 3600, the one hour the comment above names.
        Intent studying = shadowOf(guide).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), studying.getComponent().getClassName());
        MonitorTask task = IntentExtras.getParcelable(studying, "extra_task", MonitorTask.CREATOR);
        assertEquals(1, task.type);
        assertEquals(3600, task.endTime - task.startTime);
        // Status 6 is the same value the reminder test sees after sliding into a study session.
        assertEquals(6, AppStatus.getStatus(app));
        assertTrue(PreferenceHelper.getInstance(app).getBoolean("boolean_show_study_setting", false));
        // The session start is also sent to a service with the STUDY_START action.
        assertEquals("com.valbelix.xueba.action.STUDY_START", shadowOf(app).getNextStartedService().getAction());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void anAppRemovedFromTheWhitelistStaysOutWhenThePickerIsSavedAgain() {
        // The test starts from an empty whitelist string, so the saved values below depend only on
        // its own picks.
        PreferenceHelper.getInstance(app).putString("white_list", "");
        installLauncherApp("com.example.reader", "Reader");
        // extra_type 2 makes FragmentContentActivity host the whitelist fragment, which the cast
        // on the next line relies on.
        Intent intent = new Intent(app, FragmentContentActivity.class).putExtra("extra_type", 2);
        FragmentContentActivity content = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup().get();
        FragmentWhiteList whitelistPage = (FragmentWhiteList) content.getSupportFragmentManager().findFragmentById(R.id.content);

        // the reader is ticked in the picker and saved
        AlertDialog picker = openAppPicker(content);
        shadowOf((ListView) picker.findViewById(R.id.listview)).performItemClick(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextFrame();
        assertEquals("com.example.reader", PreferenceHelper.getInstance(app).getString("white_list", null));

        // "移出白名单" on its row takes it out
        ListView whitelist = (ListView) content.findViewById(R.id.listview);
        // A row view for position 0 is built from the adapter so the menu info below can point at
        // it.
        final View row = whitelist.getAdapter().getView(0, null, whitelist);
        // onContextItemSelected is called directly with item id 1. getMenuInfo is overridden so
        // the fragment reads position 0 from an AdapterContextMenuInfo built on that row.
        whitelistPage.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        // Removing the only entry writes an empty string back to white_list.
        assertEquals("", PreferenceHelper.getInstance(app).getString("white_list", null));

        // saving the picker again without touching it keeps it out
        openAppPicker(content).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextFrame();
        assertEquals("", PreferenceHelper.getInstance(app).getString("white_list", null));
        assertEquals(0, whitelist.getAdapter().getCount());
    }

    /** Taps "+" and waits past the loading dialog for the app picker. */
    private static AlertDialog openAppPicker(Activity screen) {
        ((TitleView) screen.findViewById(R.id.title)).rightButton.performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while ((ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing())
                && System.currentTimeMillis() < deadline) {
            nextFrame();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets one frame pass (the looper holds other messages while a layout pass is due). */
    private static void nextFrame() {
        // Each call moves the paused clock 20 ms and runs the frames and messages that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void installLauncherApp(String packageName, String label) {
        // The package is installed and also given a MAIN/LAUNCHER ResolveInfo, so a package
        // manager query for launchable apps finds it. Its activity name is the package name plus
        // ".Main".
        Steps.install(packageName, label);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    @Test
    public void studyingScreenCountsDownFetchesTheRankAndLinksOut() {
        MonitorTask task = Steps.studyTask(0, 1800);
        // Status 6 is set before opening, as when a session is under way.
        AppStatus.setStatus(app, 6);
        Intent intent = new Intent(app, StudyingActivity.class);
        IntentExtras.putParcelable(intent, "extra_task", task);
        StudyingActivity studying = Robolectric.buildActivity(StudyingActivity.class, intent).setup().get();
        assertEquals(studying.getString(R.string.title_home_clock), ((TextView) studying.findViewById(R.id.title)).getText().toString());

        long deadline = System.currentTimeMillis() + 10000;
        // The test polls until the rank fetched from the test server is saved under study_rank.
        while (PreferenceHelper.getInstance(app).getString("study_rank", null) == null && System.currentTimeMillis() < deadline) {
            nextFrame();
        }
        String rank = PreferenceHelper.getInstance(app).getString("study_rank", null);
        assertNotNull(rank);
        // The fragment "2":30 must appear in the saved rank. Passing rank as the message shows the
        // whole value if the check fails.
        assertTrue(rank, rank.contains("\"2\":30"));

        // Clearing the services already started means the final assertNull sees only what
        // cancelling the give-up dialog might start.
        shadowOf(app).clearStartedServices();
        studying.todo(null);
        assertEquals(TodoActivity.class.getName(), shadowOf(studying).getNextStartedActivity().getComponent().getClassName());
        studying.onData(null);
        Intent data = shadowOf(studying).getNextStartedActivity();
        assertEquals(FragmentContentActivity.class.getName(), data.getComponent().getClassName());
        // The data link opens FragmentContentActivity with extra_type 3.
        assertEquals(3, data.getIntExtra("extra_type", 0));

        studying.onClickQa(null);
        assertEquals(QuestionListActivity.class.getName(), shadowOf(studying).getNextStartedActivity().getComponent().getClassName());

        // cancelling the give-up dialog keeps the session
        studying.findViewById(R.id.btn_giveup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        assertFalse(studying.isFinishing());
        assertEquals(6, AppStatus.getStatus(app));
        // No service starts and the status stays 6, so cancelling give-up leaves the session
        // running.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsChangeThePenaltyModeAndTheReminderSound() {
        // The controller is kept so the screen can be paused and resumed once the mode changes
        // elsewhere.
        ActivityController<StudySettingActivity> controller = Robolectric.buildActivity(StudySettingActivity.class).setup();
        StudySettingActivity settings = controller.get();
        TextView modeText = (TextView) settings.findViewById(R.id.txt_study_mode);
        // Before any mode is chosen the label shows the unknown-mode text.
        assertEquals(settings.getString(R.string.mode_unknown), modeText.getText().toString());

        settings.gotoStudyMode(null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The mode page is FragmentContentActivity with extra_type 1.
        assertEquals(1, intent.getIntExtra("extra_type", 0));
        Activity content = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup().get();
        content.findViewById(R.id.linear_mode_stick).performClick();
        // The stick mode is stored as 3, and choosing it closes the page.
        assertEquals(3, StudyMode.getStudyMode(app));
        assertTrue(content.isFinishing());
        // Pausing and resuming lets the settings screen pick up the mode saved on the other screen
        // before the label is read.
        controller.pause().resume();
        assertEquals(settings.getString(R.string.mode_stick), modeText.getText().toString());

        settings.gotoNotification(null);
        intent = shadowOf(settings).getNextStartedActivity();
        NotificationActivity sound = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        ((SwitchButton) sound.findViewById(R.id.switch_button_vibrate)).setChecked(false);
        // Switching vibration off writes false to boolean_notification_vibrate right away; the
        // true default in the read shows a write happened.
        assertFalse(PreferenceHelper.getInstance(app).getBoolean("boolean_notification_vibrate", true));
        sound.findViewById(R.id.alarm_option_ringtone_item).performClick();
        // The ringtone row asks for a result from the system ringtone picker.
        Intent picker = shadowOf(sound).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // the picker answers "silent"
        shadowOf(sound).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("silent", PreferenceHelper.getInstance(app).getString("notification_uri", null));
        assertEquals("静音", ((TextView) sound.findViewById(R.id.alarm_option_ringtone_content)).getText().toString());
    }
}
