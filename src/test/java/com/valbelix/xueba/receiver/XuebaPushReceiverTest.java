/*
 * Sends a push text broadcast the way the push SDK does and checks the notifications built from
 * it. ANSWER_PUSH and SYSTEM_PUSH are JSON with title, content, type, push_type and router, and
 * the notification id the test expects is 30100 plus push_type. At status 6 the answer push is
 * still shown, but the system push is held under push_message. Opening MainActivity after status
 * returns to 1 shows the held push and clears the preference.
 */
package com.valbelix.xueba.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XuebaPushReceiverTest {
    /**
     * push_type 2 gives the expected id 30102, and the router's id=3 must reach
     * QuestionDetailActivity.
     */
    private static final String ANSWER_PUSH = "{\"title\":\"新回答\",\"content\":\"你的问题有了新回答\","
            + "\"type\":12,\"push_type\":2,\"router\":\"valbelix://app.example/qa/question?id=3\"}";
    private static final String SYSTEM_PUSH = "{\"title\":\"系统通知\",\"content\":\"今晚维护\","
            + "\"type\":91,\"push_type\":5,\"router\":\"valbelix://app.example/system/message\"}";

    private Application app;
    private String server;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** The push SDK hands the app a pushed text message. */
    private void push(String content) {
        // setPackage limits the broadcast to this app's receivers, and idling the looper delivers
        // it before the caller asserts.
        Intent intent = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE");
        intent.setPackage(app.getPackageName());
        intent.putExtra("content", content);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheRoutedScreen() {
        push(ANSWER_PUSH);

        Notification note = shadowOf(notifications).getNotification(30100 + 2);
        assertNotNull(note);
        assertEquals("新回答", shadowOf(note).getContentTitle().toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent; it resolves through the
        // manifest to QuestionDetailActivity and keeps the router's query.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        ResolveInfo target = app.getPackageManager().resolveActivity(open, 0);
        assertEquals(QuestionDetailActivity.class.getName(), target.activityInfo.name);
        assertEquals("3", open.getData().getQueryParameter("id"));
    }

    @Test
    public void whileStudyingAPushIsKeptAndShownWhenTheMainScreenOpensAgainExceptAnswerAndCommentPushes() {
        AppStatus.setStatus(app, 6);
        push(ANSWER_PUSH);
        assertNotNull(shadowOf(notifications).getNotification(30100 + 2));
        push(SYSTEM_PUSH);
        assertNull(shadowOf(notifications).getNotification(30100 + 5));
        // Both sides turn an escaped "\/" into "/", so the comparison holds whether or not the
        // stored JSON escapes slashes.
        assertEquals(SYSTEM_PUSH.replace("\\/", "/"),
                PreferenceHelper.getInstance(app).getString("push_message", null).replace("\\/", "/"));

        AppStatus.setStatus(app, 1);
        // Creating MainActivity with status back at 1 shows the held push; idling runs any posts
        // it queued.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("系统通知", shadowOf(shadowOf(notifications).getNotification(30100 + 5)).getContentTitle().toString());
        assertNull(PreferenceHelper.getInstance(app).getString("push_message", null));
    }
}
