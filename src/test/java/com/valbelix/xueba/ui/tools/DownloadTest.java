/*
 * Drives the app-download flow end to end under Robolectric against a local test server, which is
 * started and logged into before each test and stopped after it, with the app singletons reset.
 * The first test goes from the recommended-apps list through two confirmation dialogs to a
 * finished download. It then checks the install intent, the saved file and the completion
 * notification, installs the package and waits for the points balance to reach 1020. The second
 * test sets the download preference to the system downloader, routes a download link, and plays
 * DownloadManager's completion broadcast to check the notification and the install intent.
 */
package com.valbelix.xueba.ui.tools;

import static com.valbelix.xueba.Steps.click;
import static com.valbelix.xueba.Steps.runStartedServices;
import static com.valbelix.xueba.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.util.UrlRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// the download records' times follow the test's clock, so the install check can wait 45 s in it
@Config(instrumentedPackages = {"com.valbelix.xueba.config", "com.valbelix.xueba.database"})
public class DownloadTest {
    private Application app;
    // URL prefix returned by TestServer.start; the second test builds the APK link from it, and
    // tearDown hands it back to stop.
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        // Set before any test runs, so the download code sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.login(app, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
        // Clears state held by the app's singletons so it does not carry into the next test.
        AppSingletons.reset();
    }

    // Asks the server for the current balance and reads it from the JSON reply at data.point; any
    // network or parse failure propagates as an exception.
    private int points() throws Exception {
        return new UserApi(app).getPoints().asJSONObject().getJSONObject("data").getInt("point");
    }

    @Test
    public void aRecommendedAppIsDownloadedOfferedForInstallAndItsInstallEarnsPoints() throws Exception {
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ListView list = (ListView) apps.findViewById(R.id.listview);
        // The list fills from the server after the activity starts; the test goes on once it holds
        // three apps, then taps the first.
        until(() -> list.getAdapter().getCount() == 3);
        click(list, 0);
        // the first download asks the user to read the hint: the button waits five seconds
        Button ok = (Button) apps.downloadDialog.findViewById(R.id.dialog_btn_ok);
        assertEquals("请认真审题(5s)", ok.getText().toString());
        ok.performClick();
        // A tap during the countdown must leave the dialog open.
        assertTrue(apps.downloadDialog.isShowing());
        // Advances the main looper's clock by the five seconds, after which the button shows the
        // confirm label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("知道惹，开始下载", ok.getText().toString());
        ok.performClick();
        // not on Wi-Fi: one more question before the download
        AlertDialog mobile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_download_hint), shadowOf(mobile).getMessage().toString());
        mobile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so whatever the positive button posted has run before the started
        // services are run.
        shadowOf(Looper.getMainLooper()).idle();

        runStartedServices();
        assertEquals("开始下载：单词本", ShadowToast.getTextOfLatestToast());
        // One-element array so the lambda can hand back the intent it found, because lambdas may
        // only capture effectively final locals.
        Intent[] install = new Intent[1];
        until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The install intent's data is a file path; the name must start with the app title plus a
        // dash and end in .apk, and the content must be exactly the expected bytes.
        File apk = new File(install[0].getData().getPath());
        assertTrue(apk.getName(), apk.getName().startsWith("单词本-") && apk.getName().endsWith(".apk"));
        assertEquals("stand-in package", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification is looked up by the fixed id 20001.
        Notification done = shadowOf(notifications).getNotification(20001);
        assertEquals("下载成功，点击安装", shadowOf(done).getContentText().toString());

        // the user installs it and comes back: the install is reported and earns its 20 points
        Steps.install("org.example.wordbook", "Wordbook");
        // A fresh AppsActivity stands for the user coming back to the page.
        Robolectric.buildActivity(AppsActivity.class).setup();
        // 46 s of looper time is one more than the 45 s the class-level comment says the install
        // check waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        until(() -> {
            try {
                // 1020 is the balance expected once the 20 points are added; checked exceptions
                // from points() are rethrown as AssertionError so they fail the test from inside
                // the lambda.
                return points() == 1020;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void whenTheServerChoosesTheSystemDownloaderItsCompletionOffersTheInstall() {
        PreferenceHelper.getInstance(app).put("download_config", "system"); // the server's config
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The APK URL and the display name are URL-encoded so they survive as query values next to
        // app_id and package.
        UrlRouter.routeUrl(page, "valbelix://app.example/download?url=" + Uri.encode(server + "/media/apk/mental.apk")
                + "&name=" + Uri.encode("口算练习") + "&app_id=2&package=org.example.mental", "发现");
        // Confirms the latest dialog the route showed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must have been queued with the system DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The request id is not known in advance, so ids are scanned upward from 0 until one has a
        // request; the count of 1 checked above means the loop finds it.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(server + "/media/apk/mental.apk", shadowOf(request).getUri().toString());

        // the system finishes the download and says so
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Stands in for the system's completion broadcast, carrying that download id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 10000 plus the download id; for example, id 3 gives 10003.
        Notification done = shadowOf(notifications).getNotification(10000 + (int) id);
        assertEquals("口算练习 下载完成", shadowOf(done).getContentTitle().toString());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the destination the system downloaded to.
        assertEquals(shadowOf(request).getDestination(), install.getData());
    }
}
