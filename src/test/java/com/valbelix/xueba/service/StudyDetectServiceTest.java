/*
 * Checks the foreground-app watch during study. setUp installs two packages, registers a home
 * launcher and rebuilds the cached whitelist; foreground marks a package as last used, and
 * waitForChecks runs the main looper until the running checker has sent a set number of pollAction
 * broadcasts, so each check has seen the new app. The first test starts StudyDetectService, which
 * starts CheckProcessService: the whitelisted dictionary opens nothing, while a game sends the
 * user home and opens HintActivity. The second test has a QQ user give up, then checks the failure
 * screen, the QZone watchdog bringing that screen back, and the release after QZONE_SHARED.
 */
package com.valbelix.xueba.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valbelix.xueba.Steps;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.StudyMode;
import com.valbelix.xueba.ui.study.HintActivity;
import com.valbelix.xueba.ui.study.StudyFailedActivity;
import com.valbelix.xueba.ui.study.StudyingActivity;
import com.valbelix.xueba.util.IntentExtras;
import com.valbelix.xueba.util.AppMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudyDetectServiceTest {
    private static final String STUDY_APP = "com.youdao.dict";
    private static final String GAME = "com.example.game";

    private Application app;
    /**
     * The checker service built last, kept so tearDown can stop it; it is null when a test built
     * none.
     */
    private ServiceController<? extends CheckService> checker;
    /**
     * Starts at 1 and rises with each foreground call, so the newest package always has the latest
     * use time.
     */
    private long lastUsed = 1;
    /**
     * The broadcast polls() counts; the second test switches it to QZONE_DETECT once the QZone
     * checker is running.
     */
    private String pollAction = "com.valbelix.xueba.action.br.RECEIVER_STUDY";

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppSingletons.reset();
        Steps.install(STUDY_APP, "Dictionary");
        Steps.install(GAME, "Game");
        // the device's home screen
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher";
        launcher.activityInfo.name = "com.android.launcher.Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        // the whitelist is cached for the process; build it from this test's preferences
        AppMonitor.getWhiteList(app, true);
    }

    @After
    public void tearDown() {
        if (checker != null) {
            // Stops the checker so it sends no more polls after the test.
            checker.get().stopChecking();
        }
    }

    @Test
    public void aNonWhitelistedForegroundAppDuringStudyOpensTheHintAndAWhitelistedOneDoesNot() {
        MonitorTask task = Steps.studyTask(0, 3600);
        AppStatus.setStatus(app, 6);
        StudyDetectService.start(app, task);
        // start only records the intent; building the service from it and running startCommand is
        // what starts CheckProcessService.
        Robolectric.buildService(StudyDetectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(CheckProcessService.class.getName(), check.getComponent().getClassName());
        assertEquals("start_check_service", check.getStringExtra("switch"));
        checker = Robolectric.buildService(CheckProcessService.class, check).create().startCommand(0, 1);

        foreground(STUDY_APP);
        // Two further polls after the switch ensure that at least one check ran with the
        // dictionary in front.
        waitForChecks(2);
        assertNull(shadowOf(app).getNextStartedActivity());

        foreground(GAME);
        waitForChecks(2);
        // the app goes home, then the hint opens over it (the latest start comes first)
        Intent hint = shadowOf(app).getNextStartedActivity();
        assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals("Game", hint.getStringExtra("name"));
        assertEquals(GAME, hint.getStringExtra("appPackage"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // "I was wrong" closes the hint and goes home again
        HintActivity screen = Robolectric.buildActivity(HintActivity.class, hint).setup().get();
        // btn_ok finishes the hint, and the test expects another home start.
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aQqUserWhoGivesUpIsSentBackToTheFailureScreenUntilTheShare() {
        String server = TestServer.start(app);
        try {
            TestServer.login(app, "qq", "9003");
            // A qq login is expected to give user type 3.
            assertEquals(3, AccountManager.getInstance(app).getUser().getType());
            StudyMode.setStudyMode(app, 1);
            AppStatus.setStatus(app, 6);
            MonitorTask task = Steps.studyTask(300, 3600);
            Intent intent = new Intent(app, StudyingActivity.class);
            IntentExtras.putParcelable(intent, "extra_task", task);
            StudyingActivity studying = Robolectric.buildActivity(StudyingActivity.class, intent).setup().get();
            shadowOf(app).clearStartedServices();
            // Giving up and confirming the dialog sets status 12, and the studying screen starts
            // StudyFailedActivity.
            studying.findViewById(R.id.btn_giveup).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
            assertEquals(12, AppStatus.getStatus(app));
            Intent failed = shadowOf(studying).getNextStartedActivity();
            assertEquals(StudyFailedActivity.class.getName(), failed.getComponent().getClassName());

            Intent notify = null;
            // Scans every recorded start and keeps the last QZONE_FAILED one; other starts are
            // dropped.
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                if ("com.valbelix.xueba.action.QZONE_FAILED".equals(started.getAction())) {
                    notify = started;
                }
            }
            assertNotNull(notify);
            // The watchdog, built from that start, starts CheckQzoneFaildService, which then polls
            // with QZONE_DETECT.
            ServiceController<QZoneFailedService> watchdog = Robolectric.buildService(QZoneFailedService.class, notify).create().startCommand(0, 1);
            Intent check = shadowOf(app).getNextStartedService();
            assertEquals(CheckQzoneFaildService.class.getName(), check.getComponent().getClassName());
            checker = Robolectric.buildService(CheckQzoneFaildService.class, check).create().startCommand(0, 1);
            pollAction = "com.valbelix.xueba.action.br.QZONE_DETECT";

            // QZone, to share, may come to the front; another app sends the user back
            foreground("com.qzone");
            waitForChecks(2);
            assertNull(shadowOf(app).getNextStartedActivity());
            foreground(GAME);
            waitForChecks(2);
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(StudyFailedActivity.class.getName(), back.getComponent().getClassName());

            // the failure screen closes after the share: the watchdog lets go
            Robolectric.buildActivity(StudyFailedActivity.class, failed).setup().destroy();
            Intent shared = null;
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                if ("com.valbelix.xueba.action.QZONE_SHARED".equals(started.getAction())) {
                    shared = started;
                }
            }
            // A second command, with start id 2, hands the watchdog QZONE_SHARED, after which
            // status returns to 1.
            watchdog.withIntent(shared).startCommand(0, 2);
            assertEquals(1, AppStatus.getStatus(app));
        } finally {
            // Only this test starts the server, so it is stopped here even when an assertion
            // fails.
            TestServer.stop(server);
        }
    }

    private void foreground(String packageName) {
        Steps.used(packageName, ++lastUsed);
    }

    /** Runs the main looper until the check timer has sent the given number of further polls. */
    private void waitForChecks(int count) {
        // The target is counted from polls already sent; the wall-clock deadline caps the wait at
        // 20000 ms, and each pass idles the looper and then sleeps 20 ms, since the polls arrive
        // in real time. If interrupted, it restores the flag and returns without asserting.
        int target = polls() + count;
        long deadline = System.currentTimeMillis() + 20000;
        while (polls() < target && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last idle delivers whatever the final poll queued; the assertion fails if the deadline
        // passed first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(polls() >= target);
    }

    private int polls() {
        int n = 0;
        // Counts every recorded broadcast with pollAction since the test began, so the total only
        // grows.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (pollAction.equals(sent.getAction())) {
                n++;
            }
        }
        return n;
    }
}
