/*
 * Drives the study record screen end to end in Robolectric against a local test server. A study
 * record of up to 40 minutes is saved for the logged-in user, and the test opens the record screen
 * from the study hub. It checks today's total and the chart, follows the month link, and then
 * shares. Sharing registers a fake image-sharing app, waits out the progress dialog for the
 * chooser, and checks that the share intent carries the duration text and a picture file that is
 * not empty.
 */
package com.valbelix.xueba.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.StudyRecord;
import com.valbelix.xueba.ui.study.StudyActivity;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.TitleView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test gets a fresh application and a test server that is started in setUp and stopped in
 * tearDown, so recorded data does not leak between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        // Pausing the choreographer means animation frames advance only when the test moves the
        // main looper's clock, as in the idleFor calls below.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // The returned handle is kept so tearDown can stop this same server.
        server = TestServer.start(app);
        // This preference is written before any activity is built, so the study hub reads it as
        // true from its first frame.
        PreferenceHelper.getInstance(app).putBoolean("study_shortcut", true);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void theRecordScreenShowsTodaysStudyTheChartsAndSharesAPicture() {
        // a fresh user who studied 40 minutes today
        TestServer.login(app, "weibo", "9311");
        // These are epoch seconds in an int, the unit the record's time fields take.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The start is clamped to one second after today's midnight so the record counts as today.
        // For example, ten minutes after midnight, now - 40*60 falls on yesterday, so start
        // becomes midnight+1 and the record spans about 599 seconds instead of 2400.
        int start = Math.max(now - 40 * 60, (int) (TimeUtil.todayStartMillis() / 1000) + 1);
        // The record is owned by whichever user the server just logged in, and its uid string is
        // parsed to the int the constructor takes.
        StudyRecord record = new StudyRecord(Integer.parseInt(AccountManager.getInstance(app).getUser().uid));
        record.beginTime = start;
        record.endTime = now;
        record.finishTime = now;
        // The status code is stored as given; the screen's today total depends on the record being
        // saved in this state.
        record.status = 3;
        record.save(app);

        // The record screen is reached the way a user reaches it: by clicking the hub's record
        // item and capturing the intent it fires, rather than by building the intent by hand.
        StudyActivity hub = Robolectric.buildActivity(StudyActivity.class).setup().get();
        hub.findViewById(R.id.item_more_record).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        // (just after midnight there is less than a minute of today's record)
        assertEquals(now - start < 60 ? "没有记录" : TimeUtil.formatSecondsDuration(now - start),
                ((TextView) records.findViewById(R.id.today_study_time)).getText().toString());
        // The chart container is expected to hold exactly one chart view.
        assertEquals(1, ((ViewGroup) records.findViewById(R.id.chart_show)).getChildCount());

        // The month handler is called directly with a null view, so it must not dereference its
        // argument.
        records.recordMonth(null);
        Intent month = shadowOf(records).getNextStartedActivity();
        assertEquals(RecordMonthActivity.class.getName(), month.getComponent().getClassName());
        Robolectric.buildActivity(RecordMonthActivity.class, month).setup();

        // sharing renders the record into a picture and offers the apps that take one
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.sina.weibo";
        target.activityInfo.name = "com.sina.weibo.ComposerDispatchActivity";
        target.nonLocalizedLabel = "Weibo";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), target);
        // This lets any pending layout or animation work run before the share button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((TitleView) records.findViewById(R.id.title)).rightButton.performClick();
        // The picture is rendered off the main thread behind a ProgressDialog. The loop pumps the
        // looper in 20 ms steps until a non-progress dialog (the chooser) appears, and gives up
        // after 10 seconds of wall time.
        long deadline = System.currentTimeMillis() + 10000;
        while ((ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the only registered target, the fake app above.
        shadowOf(chooser).clickOnItem(0);
        Intent share = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.sina.weibo", share.getComponent().getPackageName());
        // The share text must include the same duration formatting the screen uses, computed from
        // the saved record's own times.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(TimeUtil.formatSecondsDuration(record.finishTime - record.beginTime)));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file that exists but is empty would also fail here, so this proves the picture was
        // actually written.
        assertTrue(new java.io.File(picture.getPath()).length() > 0);
    }
}
