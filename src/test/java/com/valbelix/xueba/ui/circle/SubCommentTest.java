/*
 * Tests a comment's floor screen, opened from the reply button of a comment row of 背古诗的好办法,
 * against the test server. openFloor and send wait on the screen's loader and send task, so each
 * step sees finished results. The captcha test sends five replies that pass, then a sixth that the
 * server answers with a picture. The code matching that picture, from
 * ReplacementServer.captchaCode, is typed into the dialog and sends the held reply.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.view.VerifyCodeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.server.ReplacementServer;

/** The replies inside a comment (its floor), opened from the comment's reply button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubCommentTest {
    private Context context;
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

    /** Taps the reply button of the comment at the position and starts its floor. */
    static SubCommentListActivity openFloor(CommentListActivity thread, int position) {
        // Position counts adapter rows with 0 as the post, so 1 is the first comment; the header
        // count is added before the lookup.
        ListView list = CommentListTest.comments(thread);
        list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list)
                .findViewById(R.id.item_comment_reply).performClick();
        SubCommentListActivity floor = Steps.start(thread, SubCommentListActivity.class);
        // firstPageLoader is null until the floor starts loading, so the wait checks for it first.
        Steps.until(() -> floor.firstPageLoader != null && !floor.firstPageLoader.isRunning());
        Steps.idle();
        return floor;
    }

    static void send(SubCommentListActivity floor, String text) {
        AddPostTest.type(floor.replyEdit, text);
        floor.sendButton.performClick();
        // sendTask is null until the first send, so the wait checks for it before asking whether
        // it still runs.
        Steps.until(() -> floor.sendTask != null && !floor.sendTask.isRunning());
        Steps.idle();
    }

    @Test
    public void aReplyInAFloorIsListedThere() {
        TestServer.login(context, "weibo", "7008");
        SubCommentListActivity floor = openFloor(ModerationTest.open("背古诗的好办法"), 1);
        // The floor's head view shows the comment itself.
        assertTrue(Steps.texts(floor.headView).contains("试过了，很管用"));
        send(floor, "同感");
        assertEquals(context.getString(R.string.http_send_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("", floor.replyEdit.getText().toString());
        String replies = Steps.texts(floor.listView);
        // Each reply is shown after a full-width colon.
        assertTrue(replies, replies.contains("：同感"));
    }

    @Test
    public void aBurstOfRepliesAsksForTheCaptchaWhoseCodeSendsTheReply() throws Exception {
        TestServer.login(context, "weibo", "7008");
        SubCommentListActivity floor = openFloor(ModerationTest.open("背古诗的好办法"), 1);
        for (String text : new String[] {"一", "二", "三", "四", "五"}) {
            send(floor, text);
            assertEquals(context.getString(R.string.http_send_ok), ShadowToast.getTextOfLatestToast());
        }
        send(floor, "六");
        // The sixth send's result carries the captcha picture as its data string. The dialog holds
        // the reply back, so it is still in the edit.
        String picture = (String) ((ApiResult) floor.sendTask.get()).data;
        VerifyCodeDialog dialog = (VerifyCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("六", floor.replyEdit.getText().toString());

        ((EditText) dialog.findViewById(R.id.edittext)).setText(ReplacementServer.captchaCode(picture));
        // Confirming with the matching code sends the held reply. The list shows it only after a
        // refresh.
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        Steps.until(() -> !floor.sendTask.isRunning());
        Steps.idle();
        assertEquals(context.getString(R.string.http_send_ok), ShadowToast.getTextOfLatestToast());
        floor.refreshListView.setRefreshing();
        Steps.until(() -> !floor.firstPageLoader.isRunning());
        Steps.idle();
        assertTrue(Steps.texts(floor.listView).contains("：六"));
    }
}
