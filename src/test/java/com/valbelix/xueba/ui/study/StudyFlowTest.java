/*
 * Robolectric tests of the study flow: the study hub, the studying screen, StudyDetectService and
 * the success and failure screens. Robolectric records started activities, started services and
 * scheduled alarms without running them. So each test takes the recorded intent or alarm
 * PendingIntent and feeds it to a hand-built activity or service with a rising startId. The tests
 * then check the app status, the started intents and the seconds saved in the task store. setUp
 * signs in platform user 9001 and sets two preferences before each test. Because studiedSeconds
 * reads a store that outlives a test, it is always read before and after and the difference
 * compared.
 */
package com.valbelix.xueba.ui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.Alarm;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.entity.TomatoSelection;
import com.valbelix.common.lib.numberpicker.NumberPicker;
import com.valbelix.xueba.service.PlayMusicService;
import com.valbelix.xueba.service.StudyDetectService;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.Screens;
import com.valbelix.xueba.ui.SplashActivity;
import com.valbelix.xueba.util.AlarmScheduler;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.TimeUtil;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        Steps.usageAccessPage();
        Steps.used(app.getPackageName(), 1);
        // Both preferences are set to true before each test, so every test starts from the same
        // hub settings.
        PreferenceHelper.getInstance(app).putBoolean("boolean_show_study_setting", true);
        PreferenceHelper.getInstance(app).putBoolean("study_shortcut", true);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void timedStudyFromTheHubEndsInSuccessAndSavesARecord() {
        // The setting is "hours:minutes", so "0:1" is a one-minute timed study; the task below
        // spans 60 seconds.
        PreferenceHelper.getInstance(app).putString("study_set_time", "0:1");
        // The store outlives a test, so only the difference from this reading is checked.
        int before = studiedSeconds();
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        hub.findViewById(R.id.btn_start_study).performClick();
        // Idling runs the posted work, so the started activity and service are recorded before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent studying = shadowOf(hub).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), studying.getComponent().getClassName());
        // Starting a study sets the status to 6; the success below sets it back to 1.
        assertEquals(6, AppStatus.getStatus(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.STUDY_START", start.getAction());

        // The service is built by hand from the recorded start intent, with startId 1.
        ServiceController<StudyDetectService> service = Robolectric.buildService(StudyDetectService.class, start).create().startCommand(0, 1);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        MonitorTask task = IntentExtras.getParcelable(start, "extra_task", MonitorTask.CREATOR);
        // Task times are in seconds: 60 for the one-minute setting.
        assertEquals(60, task.endTime - task.startTime);
        // The alarm fires at the task's end, with seconds converted to milliseconds.
        assertEquals(task.endTime * 1000L, alarm.triggerAtTime);
        // The alarm's PendingIntent carries the success action; it is delivered by hand through
        // startCommand.
        Intent success = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.valbelix.xueba.action.STUDY_SUCCESS", success.getAction());

        // The alarm goes off after the minute. The app reads the wall clock, which the test can't
        // move: the session is moved a minute back instead.
        service.withIntent(minutesAgo(success, 1)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, AppStatus.getStatus(app));
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(StudySuccessActivity.class.getName(), result.getComponent().getClassName());
        // Exactly the 60 seconds of the session are added to the store.
        assertEquals(60, studiedSeconds() - before);

        StudySuccessActivity screen = Robolectric.buildActivity(StudySuccessActivity.class, result).setup().get();
        assertEquals(TimeUtil.formatMinutesColon(60), ((TextView) screen.findViewById(R.id.study_this_time)).getText().toString());

        // the mood is picked, and a share earns experience
        screen.showStudyStateDialog(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.study_state_good).performClick();
        assertEquals(screen.getString(R.string.study_state_good), ((TextView) screen.findViewById(R.id.study_state_text)).getText().toString());
        int exp = AccountManager.getInstance(app).getUser().exp.expAll;
        screen.shareFriend(null);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // This is a wall-clock deadline: the experience update arrives from the server, so the
        // main looper is idled in 20 ms steps for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (AccountManager.getInstance(app).getUser().exp.expAll == exp && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The share adds 5 to the user's total experience.
        assertEquals(exp + 5, AccountManager.getInstance(app).getUser().exp.expAll);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHubAndItsModeDialogShowWhatTheyDoAndStartStartsTheChosenStudy() {
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        View screen = drawn(hub.getWindow().getDecorView());
        shown(screen, hub.getString(R.string.study_record));
        shown(screen, hub.getString(R.string.profile_setting));
        View start = shown(screen, hub.getString(R.string.study_start));
        // the title names the mode; a tap on it opens the mode dialog with its three choices
        ((View) shown(screen, hub.getString(R.string.title_home_clock)).getParent()).performClick();
        View modes = drawn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shown(modes, hub.getString(R.string.title_home_clock));
        shown(modes, hub.getString(R.string.title_home_tomato));
        // Picking the free mode closes the dialog and changes the hub's title.
        shown(modes, hub.getString(R.string.title_home_free)).performClick();

        // The screen is drawn again, so the checks below see the layout after the mode change.
        drawn(screen);
        shown(screen, hub.getString(R.string.title_home_free));
        start.performClick();
        Intent studying = shadowOf(hub).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), studying.getComponent().getClassName());
        MonitorTask task = IntentExtras.getParcelable(studying, "extra_task", MonitorTask.CREATOR);
        // A free-mode task has type 4 and spans 8 hours, given in seconds.
        assertEquals(4, task.type);
        assertEquals(8 * 3600, task.endTime - task.startTime);
        assertEquals(6, AppStatus.getStatus(app));
        assertEquals("com.valbelix.xueba.action.STUDY_START", shadowOf(app).getNextStartedService().getAction());
    }

    /** Lets the window's frame pass, then lays it out at 480x800 and draws it into a bitmap. */
    private static View drawn(View root) {
        // With the choreographer paused, a frame runs only as time passes; 20 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Steps.layout(root);
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** The view showing the text, which shows whole on the 480x800 screen. */
    private static View shown(View root, String text) {
        View view = Screens.withText(root, text);
        assertNotNull(text, view);
        // shownWhole returns the view it checks, so callers can click the result.
        return Screens.shownWhole(view);
    }

    @Test
    public void tomatoRoundsAlternateWithRestsOnTheStudyingScreen() {
        TomatoSelection.setLastSelection(app, 1);
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        // the clock opens the tomato settings: 30 minutes of study, then (from 5) 10 of rest
        hub.findViewById(R.id.time).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.dialog_item_tomato_study).performClick();
        // Item 1 of the study list is the 30-minute choice.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(1);
        settings.findViewById(R.id.dialog_item_tomato_relax).performClick();
        ListView rests = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Before any rest is picked, item 0 of the rest list is checked; item 1 then sets 10
        // minutes.
        assertTrue(((RadioButton) rests.getAdapter().getView(0, null, rests).findViewById(R.id.select_radio_btn)).isChecked());
        shadowOf(rests).performItemClick(1);
        settings.findViewById(R.id.btn_time_pick).performClick();
        // Both lengths are stored in seconds: 1800 and 600.
        assertEquals(30 * 60, PreferenceHelper.getInstance(app).getInt("tomato_study_time", 0));
        assertEquals(10 * 60, PreferenceHelper.getInstance(app).getInt("tomato_relax_time", 0));

        hub.findViewById(R.id.btn_start_study).performClick();
        StudyingActivity studying = Robolectric.buildActivity(StudyingActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        TextView title = (TextView) studying.findViewById(R.id.title);
        TextView button = (TextView) studying.findViewById(R.id.btn_giveup);
        // The title counts rounds from 1.
        assertEquals("第1个番茄钟", title.getText().toString());
        Intent start = shadowOf(app).getNextStartedService();
        MonitorTask round = IntentExtras.getParcelable(start, "extra_task", MonitorTask.CREATOR);
        // A round is one 30-minute span, not the total of rounds and rests.
        assertEquals(30 * 60, round.endTime - round.startTime);
        ServiceController<StudyDetectService> service = Robolectric.buildService(StudyDetectService.class, start).create().startCommand(0, 1);

        // the round's end starts the rest: detection stops
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(round.endTime * 1000L, alarm.triggerAtTime);
        // Clearing the list makes the next started service the one that the rest start sends.
        shadowOf(app).clearStartedServices();
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("休息10分钟", title.getText().toString());
        assertEquals("结束", button.getText().toString());
        // The switch extra "stop_check_service" is how the rest turns detection off.
        assertEquals("stop_check_service", shadowOf(app).getNextStartedService().getStringExtra("switch"));

        // the rest's end starts the second round
        alarm = shadowOf(am).getNextScheduledAlarm();
        // The rest alarm is due 600 s after the round ends, in milliseconds.
        assertEquals((round.endTime + 10 * 60) * 1000L, alarm.triggerAtTime);
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("第2个番茄钟", title.getText().toString());
        // During a round the button reads the give-up text; during the rest it read the end text.
        assertEquals("放弃", button.getText().toString());
        // Status 6 holds again once the second round begins.
        assertEquals(6, AppStatus.getStatus(app));
    }

    @Test
    public void aFreeSessionCountsUpAndEndingItIsASuccess() {
        // a free session began ten minutes ago; the app is reopened from its notification
        StudyMode.setStudyMode(app, 1);
        // Seconds since the epoch, the unit MonitorTask uses.
        int now = (int) (System.currentTimeMillis() / 1000);
        MonitorTask task = new MonitorTask();
        task.type = 4;
        task.startTime = now - 600;
        // The 8-hour span matches what the hub gives a free session.
        task.endTime = task.startTime + 8 * 3600;
        AppStatus.setStatus(app, 6);
        com.valbelix.xueba.common.AppUtils.setMonitorTask(app, task);
        // With status 6 and a stored task, the splash screen opens the studying screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StudyingActivity studying = Robolectric.buildActivity(StudyingActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("结束", ((TextView) studying.findViewById(R.id.btn_giveup)).getText().toString());

        // The service is started from the intent the reopened screens recorded.
        ServiceController<StudyDetectService> service = Robolectric.buildService(StudyDetectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        String text = ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Only the prefix is checked, since the rest of the notification text may vary.
        assertTrue(text, text.startsWith("已学习10分钟"));
        assertEquals(SplashActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        int before = studiedSeconds();
        studying.findViewById(R.id.btn_giveup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(StudySuccessActivity.class.getName(), shadowOf(studying).getNextStartedActivity().getComponent().getClassName());
        Intent end = null;
        // All recorded services are drained, keeping the last one with the give-up action.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if ("com.valbelix.xueba.action.STUDY_GIVEUP".equals(started.getAction())) {
                end = started;
            }
        }
        service.withIntent(end).startCommand(0, 2);
        int saved = studiedSeconds() - before;
        // Seconds pass while the test runs, so any value from 600 up to 659 is accepted.
        assertTrue("saved " + saved, saved >= 600 && saved < 660);
    }

    @Test
    public void givingUpOpensTheFailureScreenWithTheSessionsMinutes() {
        // a one-hour session that began 25 minutes ago, in penalty mode 1; the app is reopened
        StudyMode.setStudyMode(app, 1);
        // Per Steps.studyTask, a one-hour task that started 25 minutes ago.
        MonitorTask task = Steps.studyTask(25 * 60, 3600);
        AppStatus.setStatus(app, 6);
        com.valbelix.xueba.common.AppUtils.setMonitorTask(app, task);

        int before = studiedSeconds();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(StudyingActivity.class.getName(), intent.getComponent().getClassName());
        StudyingActivity studying = Robolectric.buildActivity(StudyingActivity.class, intent).setup().get();
        // Clearing the services started on reopen makes the next one the give-up intent.
        shadowOf(app).clearStartedServices();

        studying.findViewById(R.id.btn_giveup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        // Idling lets the confirm dialog's work run, so the give-up service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent giveUp = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.STUDY_GIVEUP", giveUp.getAction());
        Robolectric.buildService(StudyDetectService.class, giveUp).create().startCommand(0, 1);
        int saved = studiedSeconds() - before;
        // Between 1500 and 1559 seconds, allowing for time passing during the test.
        assertTrue("saved " + saved, saved >= 25 * 60 && saved < 26 * 60);

        Intent failed = shadowOf(studying).getNextStartedActivity();
        // Unlike the free session, giving up a timed session opens the failure screen and finishes
        // the studying screen.
        assertEquals(StudyFailedActivity.class.getName(), failed.getComponent().getClassName());
        assertTrue(studying.isFinishing());
        StudyFailedActivity screen = Robolectric.buildActivity(StudyFailedActivity.class, failed).setup().get();
        // The session's 25 minutes are shown in the hours-and-minutes format.
        assertEquals("0 时 25 分", ((TextView) screen.findViewById(R.id.study_this_time)).getText().toString());
    }

    @Test
    public void aTimedStudyOfZeroLengthOrRunningIntoBedtimeIsRefused() {
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        // the clock is set to 0 h 0 min
        hub.findViewById(R.id.time).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.time_hour)).setValue(0);
        ((NumberPicker) picker.findViewById(R.id.time_minute)).setValue(0);
        picker.findViewById(R.id.btn_time_pick).performClick();
        // The picker stores the setting without padding: "0:0".
        assertEquals("0:0", PreferenceHelper.getInstance(app).getString("study_set_time", null));

        hub.findViewById(R.id.btn_start_study).performClick();
        // A zero-length study is refused before anything starts: a toast, no activity, no service,
        // status still 1, and the hub stays open.
        assertEquals("要先设置学习时间喔~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, AppStatus.getStatus(app));
        assertFalse(hub.isFinishing());

        // half an hour, with a sleep alarm due in twenty minutes, is refused too
        PreferenceHelper.getInstance(app).putString("study_set_time", "0:30");
        // A new hub is built, so it starts with the 0:30 setting.
        hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        Alarm sleep = new Alarm();
        sleep.alarmType = 1;
        // Twenty minutes from now by the wall clock, so a 30-minute session would run past this
        // alarm.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, 20);
        sleep.hour = due.get(Calendar.HOUR_OF_DAY);
        sleep.minute = due.get(Calendar.MINUTE);
        // addAlarm returns the trigger time, used below to build the expected toast text.
        long trigger = AlarmScheduler.addAlarm(app, sleep);
        try {
            hub.findViewById(R.id.btn_start_study).performClick();
            // The refusal toast must name the alarm's time in HH:mm.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(ToastHelper.formatTime("HH:mm", trigger)));
            assertNull(shadowOf(hub).getNextStartedActivity());
            assertEquals(1, AppStatus.getStatus(app));
        } finally {
            // The alarm is removed even when an assertion fails, so it does not stay scheduled.
            AlarmScheduler.deleteAlarm(app, sleep.alarmId);
        }
    }

    @Test
    public void inPenaltyModeOneBackIsBlockedAndLeavingPlaysTheMusicLoud() {
        StudyMode.setStudyMode(app, 1);
        // Status 1 is set before the failure screen opens.
        AppStatus.setStatus(app, 1);
        MonitorTask task = Steps.studyTask(600, 3600);
        Intent intent = new Intent(app, StudyFailedActivity.class);
        IntentExtras.putParcelable(intent, "extra_task", task);
        StudyFailedActivity failed = Robolectric.buildActivity(StudyFailedActivity.class, intent).setup().get();
        assertEquals("0 时 10 分", ((TextView) failed.findViewById(R.id.study_this_time)).getText().toString());

        // In mode 1, back only shows the share toast and the screen does not finish.
        failed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(failed.getString(R.string.study_failed_share_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing());

        // The play button finishes the screen, opens MainActivity and starts the music service.
        failed.findViewById(R.id.btn_play).performClick();
        assertTrue(failed.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
        Intent music = shadowOf(app).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.PLAY_MUSIC", music.getAction());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 2 first, so the raise and the later restore can both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        ServiceController<PlayMusicService> player = Robolectric.buildService(PlayMusicService.class, music).create().startCommand(0, 1);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Destroying the player sets the stream volume back to the value it had before.
        player.destroy();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Seconds of study stored for the signed-in user around today (the store outlives a test). */
    private int studiedSeconds() {
        String uid = AccountManager.getInstance(app).getUser().uid;
        // Today's start in seconds. The window runs from one day before it to two days after, a
        // 3-day span, so sessions moved back across midnight are still counted.
        int today = (int) (TimeUtil.todayStartMillis() / 1000);
        return DaoProvider.getTaskDao(app).countBetween(uid, today - 86400, today + 2 * 86400);
    }

    /** The intent with its task moved back by the given minutes, as the clock would move on. */
    private static Intent minutesAgo(Intent intent, int minutes) {
        MonitorTask task = IntentExtras.getParcelable(intent, "extra_task", MonitorTask.CREATOR);
        // Both ends move by the same amount, so the task keeps its length; 1 minute shifts each by
        // 60 s.
        task.startTime -= minutes * 60;
        task.endTime -= minutes * 60;
        // The copy gets the moved task, so the alarm's saved intent is left unchanged.
        Intent moved = new Intent(intent);
        IntentExtras.putParcelable(moved, "extra_task", task);
        return moved;
    }
}
