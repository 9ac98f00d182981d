/*
 * Robolectric tests of the login screen against a local test server. Each test starts the server
 * in setUp and logs out first, so it begins signed out. One test installs a package named QQ and
 * signs in through the QQ-app choice of a dialog, expecting the grade guide, a valid account
 * session and a valid QQ session. The other stops the server before a Weibo login to check that a
 * failed login leaves the user on the screen, and that the error view then opens the guide.
 */
package com.valbelix.xueba.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.valbelix.xueba.Steps;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.ui.GuideActivity;
import com.valbelix.xueba.ui.GuideGradeActivity;
import com.valbelix.xueba.ui.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application context;
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Logging out makes isSessionValid start false, so each session assertion reflects only
        // the login done by the test itself.
        AccountManager.getInstance(context).logout();
    }

    @After
    public void tearDown() {
        // In the refused-login test the server has already been stopped by the test body before
        // this second stop runs.
        TestServer.stop(server);
    }

    private LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks when it is returned.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
    }

    @Test
    public void qqSignsInThroughTheQqAppWhenItIsInstalled() {
        // The package is installed before the screen opens, as the test's name ties the QQ-app
        // sign-in to that package being present.
        Steps.install("com.tencent.mobileqq", "QQ");
        LoginActivity login = openLogin();
        Screens.withText(login.getWindow().getDecorView(), context.getString(R.string.login_qq)).performClick();
        // The click on the QQ button opens a choice dialog, and dialog_qq_sso is the entry that
        // signs in through the installed app.
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.dialog_qq_sso).performClick();

        assertEquals(GuideGradeActivity.class.getName(), Screens.next(login).getComponent().getClassName());
        assertTrue(AccountManager.getInstance(context).isSessionValid());
        assertEquals(3, AccountManager.getInstance(context).getUser().getType());
        assertTrue(QqShareManager.getInstance(context).isSessionValid());
    }

    @Test
    public void aRefusedLoginStaysOnTheScreenAndSkippingOpensTheGuide() {
        LoginActivity login = openLogin();
        // Stopping the server after the screen is up but before the click makes the Weibo login
        // request fail, which is the refused case.
        TestServer.stop(server);
        Screens.withText(login.getWindow().getDecorView(), context.getString(R.string.login_weibo)).performClick();
        // waitFor polls because the failure toast only shows once the failed request comes back,
        // not on the click itself.
        assertTrue(Screens.waitFor(() -> "登录失败，请重试！".equals(ShadowToast.getTextOfLatestToast())));
        // No next activity, a screen that is not finishing and an invalid session together show
        // that a failure changes nothing.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance(context).isSessionValid());

        // On this screen the login_error view acts as the skip action.
        login.findViewById(R.id.login_error).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
