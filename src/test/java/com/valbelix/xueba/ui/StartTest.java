/*
 * Robolectric tests of how the app starts: the splash and its routing by stored status, Weibo
 * login, the grade-and-sex screen, the intro guide, and the partner-app download the guide offers.
 * setUp starts a TestServer and logs out, so each test begins signed out. launcher() gives the
 * package's launch intent, which starts SplashActivity as the home screen would. assertScreen
 * compares an intent's component class with the expected screen. homeShortcuts counts the
 * INSTALL_SHORTCUT broadcasts the application has sent.
 */
package com.valbelix.xueba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.XuebaApplication;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.BindingApp;
import com.valbelix.xueba.entity.MonitorTask;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.DownloadService;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.ui.study.StudyFailedActivity;
import com.valbelix.xueba.ui.study.StudyingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application context;
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Ensures no session exists when a test starts.
        AccountManager.getInstance(context).logout();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * The package manager's launch intent for this app. It is null if no launcher activity is
     * declared.
     */
    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Counts every shortcut broadcast sent so far in the test. The count only rises, so later
     * checks include earlier broadcasts.
     */
    private int homeShortcuts() {
        int count = 0;
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void firstStartShowsTheSplashThenLoginAndASecondStartTheSameDaySkipsTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // On a first start the default splash view is visible and nothing is started right away.
        // The login screen appears only after Screens.next runs the looper.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_screen_default).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertScreen(LoginActivity.class, Screens.next(splash));
        assertTrue(splash.isFinishing());
        // The first start sends exactly one home-screen shortcut request.
        assertEquals(1, homeShortcuts());

        // A second start the same day inflates no splash view. It finishes at once, starts login
        // directly, and sends no further shortcut.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertNull(again.findViewById(R.id.splash_screen_default));
        assertTrue(again.isFinishing());
        assertScreen(LoginActivity.class, shadowOf(again).getNextStartedActivity());
        assertEquals(1, homeShortcuts());
    }

    @Test
    public void loginWithoutGradeAndSexOpensGradeThenSexThenTheGuideThenMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class)).setup().get();
        // Finds the view whose text is the Weibo login label and taps it.
        Screens.withText(login.getWindow().getDecorView(), context.getString(R.string.login_weibo)).performClick();
        Intent next = Screens.next(login);
        assertScreen(GuideGradeActivity.class, next);
        // The session is valid after login, and the user has no grade or sex yet, so the grade
        // screen follows.
        assertTrue(AccountManager.getInstance(context).isSessionValid());

        GuideGradeActivity grade = Robolectric.buildActivity(GuideGradeActivity.class, next).setup().get();
        GridView grades = (GridView) grade.findViewById(R.id.gridview);
        // The grade screen offers five grades.
        assertEquals(5, grades.getAdapter().getCount());
        // The item click plus the boy and grade-two options end up stored on the user as gradeId
        // 22 and sex 1.
        shadowOf(grades).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        grade.findViewById(R.id.guide_linear_sex_boy).performClick();
        grade.findViewById(R.id.guide_linear_grade_two).performClick();
        grade.findViewById(R.id.btn_ok).performClick();
        next = Screens.next(grade);
        assertScreen(GuideActivity.class, next);
        User user = AccountManager.getInstance(context).getUser();
        assertEquals(22, user.gradeId);
        assertEquals(1, user.sex);
        // The new details go out through a service started with the UPDATE_USERINFO action, which
        // the package manager resolves to UpdateDataService.
        Intent upload = shadowOf(context).getNextStartedService();
        assertEquals("com.valbelix.xueba.action.UPDATE_USERINFO", upload.getAction());
        assertEquals(UpdateDataService.class.getName(),
                context.getPackageManager().resolveService(upload, 0).serviceInfo.name);

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        // The guide has five pages. Tapping the content of the last page (index 4) opens main and
        // stores whether_show_guide as true.
        assertEquals(5, guide.viewPager.getAdapter().getCount());
        guide.viewPager.setCurrentItem(4);
        guide.pageViews[4].contentLayout.performClick();
        assertScreen(MainActivity.class, Screens.next(guide));
        assertTrue(PreferenceHelper.getInstance(context).getBoolean("whether_show_guide", false));

        // With a session and the guide flag set, the splash now routes straight to main.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertScreen(MainActivity.class, Screens.next(splash));
    }

    @Test
    public void theSplashRoutesByTheStoredStatus() {
        // With this task set and stored status 6, the splash opens main and resets the status to
        // 1.
        MonitorTask task = Steps.studyTask(7200, 3600);
        ((XuebaApplication) context).setMonitorTask(task);
        AppStatus.setStatus(context, 6);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertScreen(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals(1, AppStatus.getStatus(context));

        // Moves the task's end to 600 seconds after now, in epoch seconds. The same status 6 then
        // resumes StudyingActivity and restarts the study service.
        task.endTime = (int) (System.currentTimeMillis() / 1000) + 600;
        AppStatus.setStatus(context, 6);
        splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertScreen(StudyingActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals("com.valbelix.xueba.action.STUDY_START", shadowOf(context).getNextStartedService().getAction());

        // Status 12 routes to the study-failed screen, and the splash finishes.
        AppStatus.setStatus(context, 12);
        splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertScreen(StudyFailedActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theGuideOffersThePartnerAppTheSplashFetchedAndDownloadsItWhenTicked() {
        // Reports external storage as mounted for the rest of this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        assertScreen(LoginActivity.class, Screens.next(splash));
        // Runs the looper until the splash's fetch has stored a partner-app picture. assertTrue
        // fails if waitFor returns false.
        assertTrue(Screens.waitFor(() -> BindingApp.findFirstPic(context) != null));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class,
                new Intent(context, GuideActivity.class)).setup().get();
        guide.viewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Page index 3 offers the word-book install in its description text, and tapping that text
        // ticks it.
        TextView agree = guide.pageViews[3].descText;
        assertEquals("同时安装单词本，每天背十个单词", agree.getText().toString());
        agree.performClick();
        guide.viewPager.setCurrentItem(4);
        guide.pageViews[4].contentLayout.performClick();
        assertScreen(MainActivity.class, shadowOf(guide).getNextStartedActivity());
        // Goes through started services in order and skips any whose component is not
        // DownloadService. That includes action-only intents with no component.
        Intent download = shadowOf(context).getNextStartedService();
        while (download != null && !DownloadService.class.getName().equals(
                download.getComponent() == null ? null : download.getComponent().getClassName())) {
            download = shadowOf(context).getNextStartedService();
        }
        assertNotNull(download);
        // The download service receives the word-book app as a parcelable extra.
        assertEquals("org.example.wordbook", ((App) download.getParcelableExtra("app")).identifier);
    }
}
