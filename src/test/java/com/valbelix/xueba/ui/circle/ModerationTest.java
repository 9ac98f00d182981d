/*
 * Checks moderation of posts in the 语文 circle. An admin account reaches the starred entries of a
 * row's long-press menu, and each entry is confirmed through the app's dialog; other accounts see
 * only plain entries, and the server refuses them. The helpers build on CommentListTest: open
 * reaches a post, longPress reads the menu a row shows, choose picks an entry from it, and
 * confirmUntil answers the question and waits for the result toast. Accounts are switched with
 * TestServer.login while screens stay open, so later actions on an open screen run as the newly
 * signed-in account.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.task.CircleFetchTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A circle's admins moderate its posts through the long-press menu of a post's rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModerationTest {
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

    /**
     * Each call opens a new main screen and circle screen, so what it shows comes fresh from the
     * server.
     */
    static CommentListActivity open(String title) {
        PostListActivity circle = PostListTest.open(CircleTab.open(RuntimeEnvironment.getApplication()), "语文");
        return CommentListTest.openPost(circle, title);
    }

    /** Long-presses the row at the adapter position (0 is the post) and reads the menu shown. */
    static List<String> longPress(CommentListActivity thread, int position) {
        // A long press needs real child views, so the list is laid out first. getChildAt counts
        // only the rows on screen, hence the offset by the first visible position; for example,
        // one header, position 2 and first visible 0 give child 3.
        Steps.layout(thread);
        ListView list = CommentListTest.comments(thread);
        View row = list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
        assertTrue(row.performLongClick());
        Steps.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // The menu adapter's items are read as strings in the order shown, so tests can
            // compare the whole menu as one list.
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    /** Long-presses the row and picks the menu entry. */
    static void choose(CommentListActivity thread, int position, String entry) {
        List<String> items = longPress(thread, position);
        // On failure, the message lists the entries that were actually offered.
        assertTrue(items + "", items.contains(entry));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(entry));
        Steps.idle();
    }

    /** Confirms the question asked and waits for the toast the answer brings. */
    static void confirmUntil(String toast) {
        CommentListTest.confirm();
        Steps.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAdminMarksElitePinsLocksAndDeletesAPost() {
        TestServer.login(context, "weibo", "9001");
        CommentListActivity thread = open("周记写什么");
        // Starred entries are the admin's. This first menu is only read, then dismissed before the
        // next action.
        assertEquals("[复制, *删除, *加精, *锁定话题, *取消置顶, *禁言, *解禁, 取消]", longPress(thread, 0).toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose(thread, 0, "*加精");
        confirmUntil(context.getString(R.string.circle_toast_add_elite));
        choose(thread, 0, "*取消置顶");
        confirmUntil(context.getString(R.string.circle_toast_delete_top));
        // as the server now tells it: elite, not pinned, not locked
        CommentListTest.reload(thread);
        // Each toggled action now offers its opposite: 取消加精 in place of 加精 and 置顶 in place of
        // 取消置顶.
        assertEquals("[复制, *删除, *取消加精, *锁定话题, *置顶, *禁言, *解禁, 取消]", longPress(thread, 0).toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choose(thread, 0, "*锁定话题");
        confirmUntil(context.getString(R.string.circle_toast_lock_post));
        CommentListTest.reload(thread);
        assertTrue(longPress(thread, 0).contains("*取消锁定话题"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Deleting the post finishes its screen, and a freshly opened circle no longer lists it.
        choose(thread, 0, "*删除");
        confirmUntil("删除成功");
        assertTrue(thread.isFinishing());
        PostListActivity circle = PostListTest.open(CircleTab.open(context), "语文");
        assertTrue(!Steps.texts(circle.listView).contains("周记写什么"));
    }

    @Test
    public void aLockedPostRefusesRepliesAndOthersGetNoModeration() throws Exception {
        TestServer.login(context, "weibo", "9001");
        CommentListActivity thread = open("背古诗的好办法");
        choose(thread, 0, "*锁定话题");
        confirmUntil(context.getString(R.string.circle_toast_lock_post));

        // The admin's screen stays open while a second account opens the same post anew.
        TestServer.login(context, "weibo", "7006");
        CommentListActivity other = open("背古诗的好办法");
        // Without admin rights, the post's menu has only 复制 and 取消, and a comment's menu adds 举报.
        assertEquals("[复制, 取消]", longPress(other, 0).toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("[复制, 举报, 取消]", longPress(other, 1).toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The server refuses a reply to a locked post, and the typed text is kept in the edit.
        CommentListTest.reply(other, "我也来说两句");
        assertEquals("帖子已锁定，不能回复", ShadowToast.getTextOfLatestToast());
        assertEquals("我也来说两句", other.contentEdit.getText().toString());

        // nor does the server take a moderation from someone who is not the circle's admin
        CircleFetchTask unlock = new CircleFetchTask(context, 4, other.post.postId, other.post.forumId);
        // Runs the task directly as the non-admin account, outside the menu. TestServer.finish is
        // called before get reads the ApiResult, and the post stays locked.
        unlock.executeTask(new Void[0]);
        TestServer.finish(unlock);
        assertEquals("没有权限", ((ApiResult) unlock.get()).message);
        assertTrue(other.post.isLocked);
    }

    @Test
    public void aUserMutedByTheAdminCannotReplyUntilUnmuted() {
        TestServer.login(context, "weibo", "7007");
        CommentListActivity thread = open("背古诗的好办法");
        // The reply this account sends becomes comment row 2 of the post, which the admin then
        // acts on.
        CommentListTest.reply(thread, "广告广告");

        TestServer.login(context, "weibo", "9001");
        CommentListActivity admin = open("背古诗的好办法");
        choose(admin, 2, "*禁言");
        // Muting asks for a duration in a list dialog, and the test picks its first entry.
        ListView days = Steps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        Steps.click(days, 0);
        confirmUntil(context.getString(R.string.circle_toast_ban_user));

        // The muted account's screen is reused after signing back in; its reply is refused until
        // the admin lifts the mute, and then the same text goes through.
        TestServer.login(context, "weibo", "7007");
        CommentListTest.reply(thread, "再发一条");
        assertEquals("你已被禁言", ShadowToast.getTextOfLatestToast());

        TestServer.login(context, "weibo", "9001");
        choose(admin, 2, "*解禁");
        confirmUntil(context.getString(R.string.circle_toast_unban_user));
        TestServer.login(context, "weibo", "7007");
        CommentListTest.reply(thread, "再发一条");
        assertEquals(context.getString(R.string.http_send_ok), ShadowToast.getTextOfLatestToast());
    }
}
