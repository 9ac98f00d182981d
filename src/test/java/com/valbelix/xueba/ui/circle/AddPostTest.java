/*
 * Robolectric tests that drive the circle's add-post screen against a test server, which is
 * started before each test and stopped after it. The static helpers chain into the flow every test
 * follows. write opens the screen from a circle's post list and fills in the title and content.
 * send taps publish and waits on the screen's publishTask. listed pulls the circle's list to
 * refresh and looks the post up by title. The tests cover a post with a picture and an @-mention,
 * posts the screen refuses before any request is made, and a captcha the server asks for after a
 * run of posts.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.task.FollowUserTask;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.ui.UiDriver;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.VerifyCodeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import replacement.server.ReplacementServer;

/** A new post, written on the circle's add-post screen: text, a picture, @-friends, the captcha. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPostTest {
    private Context context;
    /**
     * Holds the value TestServer.start returns; tearDown hands it back to TestServer.stop, and the
     * captcha test expects captcha URLs to begin with it.
     */
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Taps the circle's post button and starts the add-post screen. */
    static AddPostActivity write(PostListActivity circle, String title, String content) {
        // The tap has to come first: Steps.start then picks up the AddPostActivity that this tap
        // started from the circle screen.
        circle.findViewById(R.id.title_right).performClick();
        AddPostActivity add = Steps.start(circle, AddPostActivity.class);
        type(add.titleInput, title);
        type(add.contentInput, content);
        return add;
    }

    /** Types the text at the field's cursor, as a keyboard does. */
    static void type(EditText field, String text) {
        // getSelectionStart gives -1 when the field has no cursor yet, so Math.max inserts at 0 in
        // that case. Inserting, rather than calling setText, lets the screen react to typed text
        // as it would to a keyboard; a typed "@" is what opens the friend picker in the first
        // test.
        field.getText().insert(Math.max(field.getSelectionStart(), 0), text);
        Steps.idle();
    }

    static void send(AddPostActivity add) {
        ((TitleView) add.findViewById(R.id.title)).rightButton.performClick();
        sent(add);
    }

    /** Waits until the screen's publish request has its answer. */
    static void sent(AddPostActivity add) {
        // publishTask stays null until a request starts, so both checks are needed. A post the
        // screen refuses never sets it, so this wait is only for posts that reach the server.
        Steps.until(() -> add.publishTask != null && !add.publishTask.isRunning());
        Steps.idle();
    }

    /** Where the circle's list shows the post with the title after a pull to refresh, or -1. */
    static int listed(PostListActivity circle, String title) {
        // Starts a pull-to-refresh, and the loop below reads the adapter only once refreshTask has
        // finished.
        circle.refreshListView.setRefreshing();
        Steps.until(() -> !circle.refreshTask.isRunning());
        Steps.idle();
        for (int i = 0; i < circle.adapter.getCount(); i++) {
            Post post = circle.adapter.getPostAt(i);
            // Pinned posts and null entries are skipped but still counted, so the index returned
            // is an adapter position. In the first test, 1 means exactly one row, the pinned post,
            // comes before the new post.
            if (post != null && !post.isTop && title.equals(post.title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aPostWithAPictureAndAMentionTopsItsCircle() throws Exception {
        TestServer.login(context, "weibo", "9002");
        // The uid of user 9002 is read while that user is logged in, and is then followed as 7002,
        // so the friend picker has someone to list.
        String friend = AccountManager.getInstance(context).getUser().uid;
        TestServer.login(context, "weibo", "7002");
        FollowUserTask follow = new FollowUserTask(context, 1, friend);
        follow.executeTask(new Void[0]);
        TestServer.finish(follow);

        PostListActivity circle = PostListTest.open(CircleTab.open(context), "语文");
        AddPostActivity add = write(circle, "晨读打卡", "今天读了《春》");

        // typing @ opens the friend picker; the friend picked is written into the text
        type(add.contentInput, "@");
        // The typed "@" starts the picker for a result; the test builds that activity itself from
        // the captured intent and later feeds its result back by hand.
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(SelectAiteFriendActivity.class.getName(), picker.intent.getComponent().getClassName());
        SelectAiteFriendActivity select = Robolectric.buildActivity(SelectAiteFriendActivity.class, picker.intent)
                .setup().get();
        ListView friends = ((FragmentPullToRefreshListBase) select.getSupportFragmentManager()
                .findFragmentById(R.id.content)).pullToRefreshList.getRefreshableView();
        Steps.until(() -> CircleTab.rowWith(friends, R.id.item_circle_name, "数学圈主") >= 0);
        Steps.click(friends, CircleTab.rowWith(friends, R.id.item_circle_name, "数学圈主"));
        Button done = (Button) select.findViewById(R.id.bt_aite_selected);
        // The button counts the picked friends, so one pick reads "完成(1)".
        assertEquals("完成(1)", done.getText().toString());
        done.performClick();
        shadowOf(add).receiveResult(picker.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The typed "@" is not doubled: the text ends with the single mention "@数学圈主" followed by
        // two spaces.
        assertEquals("今天读了《春》@数学圈主  ", add.contentInput.getText().toString());

        // a picture from the gallery
        add.findViewById(R.id.item_post_input_image).performClick();
        // The second dialog entry is chosen; the assertion below checks that it is the gallery
        // pick.
        UiDriver.chooseDialogItem(1);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 640 by 480 image is written to the cache directory and returned to the screen as the
        // picked file's URI.
        File photo = UiDriver.picture(context.getCacheDir(), "morning.jpg", 640, 480);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        send(add);
        assertTrue(add.isFinishing());
        assertEquals(context.getString(R.string.http_publish_ok), ShadowToast.getTextOfLatestToast());

        // first after the pinned post, with its picture
        int at = listed(circle, "晨读打卡");
        assertEquals(1, at);
        assertEquals(1, circle.adapter.getPostAt(at).pics.length);
        // Adapter positions exclude list headers, so the header count is added to reach the view
        // row.
        int row = circle.listView.getHeaderViewsCount() + at;
        View picture = Steps.row(circle.listView, row, View.class).findViewById(R.id.item_post_image);
        assertEquals(View.VISIBLE, picture.getVisibility());

        // the friend mentioned finds it among the circle messages
        TestServer.login(context, "weibo", "9002");
        FragmentMessageCircleList messages = CircleMessagesTest.openMessages(CircleMessagesTest.main(context));
        String message = Steps.texts(messages.listView.getAdapter().getView(0, null, messages.listView));
        assertTrue(message, message.contains("今天读了《春》@数学圈主") && message.contains("话题：晨读打卡"));
    }

    @Test
    public void anEmptyOrOverlongPostIsRefusedOnTheScreen() {
        TestServer.login(context, "weibo", "7003");
        PostListActivity circle = PostListTest.open(CircleTab.open(context), "语文");
        // Content of spaces alone counts as empty: the screen shows circle_post_empty and starts
        // no publish request.
        AddPostActivity add = write(circle, "只有标题", "   ");
        TitleView title = (TitleView) add.findViewById(R.id.title);
        title.rightButton.performClick();
        assertEquals(context.getString(R.string.circle_post_empty), ShadowToast.getTextOfLatestToast());
        assertNull(add.publishTask);

        // A string of 51 NUL characters, each replaced, gives a 51-character title, which the
        // screen refuses with circle_post_title_exceed.
        add.titleInput.setText(new String(new char[51]).replace('\0', '长'));
        add.contentInput.setText("内容");
        title.rightButton.performClick();
        assertEquals(context.getString(R.string.circle_post_title_exceed), ShadowToast.getTextOfLatestToast());
        assertNull(add.publishTask);
        assertTrue(!add.isFinishing());
    }

    private static VerifyCodeDialog captcha() {
        // The captcha is expected as the most recent dialog, and it must still be showing.
        VerifyCodeDialog dialog = (VerifyCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void answer(VerifyCodeDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.edittext)).setText(code);
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
    }

    @Test
    public void aBurstOfPostsAsksForTheCaptchaAndOnlyItsCodeLetsThePostThrough() throws Exception {
        TestServer.login(context, "weibo", "7004");
        PostListActivity circle = PostListTest.open(CircleTab.open(context), "语文");
        // The first five posts each go through and close their screen; only the sixth is asked for
        // a captcha.
        for (int i = 1; i <= 5; i++) {
            AddPostActivity add = write(circle, "第" + i + "帖", "打卡");
            send(add);
            assertTrue(add.isFinishing());
        }
        AddPostActivity add = write(circle, "第6帖", "打卡");
        send(add);
        // The publish result's data carries the captcha image address, which is served by the test
        // server.
        String asked = (String) ((ApiResult) add.publishTask.get()).data;
        assertTrue(asked, asked.startsWith(server));
        // A wrong code is refused with a toast, a different captcha is issued, the screen stays
        // open and the post is not listed.
        answer(captcha(), "abcd");
        sent(add);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        String again = (String) ((ApiResult) add.publishTask.get()).data;
        assertNotEquals(asked, again);
        assertTrue(!add.isFinishing());
        assertEquals(-1, listed(circle, "第6帖"));

        // The replacement server supplies the code of the captcha now shown, and with that code
        // the post is accepted and listed.
        answer(captcha(), ReplacementServer.captchaCode(again));
        sent(add);
        assertTrue(add.isFinishing());
        assertTrue(listed(circle, "第6帖") >= 0);
    }
}
