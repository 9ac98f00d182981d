/*
 * Drives a post's comments screen end to end against the test server. Each test signs in, opens
 * the 语文 circle from the circles tab, opens a post, and then replies, likes, favours or reports
 * through the screen's own views. The static helpers are shared with ModerationTest and
 * SubCommentTest. openPost is the entry point; after it, loaded, loading, row and header all read
 * the FragmentCommentList held in the screen's real_tabcontent container. Every action helper
 * waits on the task it starts and then idles the main looper, so the assertions that follow see
 * the finished result.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A post with its comments, opened from its circle's list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentListTest {
    private Context context;
    private String server;

    /**
     * Each test gets a fresh test server, which tearDown stops; the value start returns is kept
     * only to stop that server.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Taps the post with the title in the circle's list and starts its comments screen. */
    static CommentListActivity openPost(PostListActivity circle, String title) {
        // Scans the adapter rather than the list and skips null entries and pinned posts, so a
        // title that is also pinned matches only its ordinary row. The list position adds the
        // header count: with one header, adapter index 2 is list position 3.
        for (int i = 0; i < circle.adapter.getCount(); i++) {
            if (circle.adapter.getPostAt(i) != null && !circle.adapter.getPostAt(i).isTop
                    && title.equals(circle.adapter.getPostAt(i).title)) {
                Steps.click(circle.listView, circle.listView.getHeaderViewsCount() + i);
                CommentListActivity thread = Steps.start(circle, CommentListActivity.class);
                // Returns only once the comments are on screen, so callers can read rows straight
                // away.
                Steps.until(() -> loaded(thread));
                return thread;
            }
        }
        throw new AssertionError("no post " + title);
    }

    /**
     * The comments fragment is null until the screen has added it, and loaded guards against that.
     */
    static FragmentCommentList tab(CommentListActivity thread) {
        return (FragmentCommentList) thread.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
    }

    static ListView comments(CommentListActivity thread) {
        return tab(thread).listView;
    }

    /** The comments are on screen: from the server, or from the cache when it held some. */
    static boolean loaded(CommentListActivity thread) {
        FragmentCommentList tab = tab(thread);
        // Adapter position 0 is the post itself, so a count above 1 means at least one comment is
        // already shown, even before any data source exists.
        return tab != null && tab.adapter != null && !loading(thread)
                && (tab.dataSource != null || tab.adapter.getCount() > 1);
    }

    static boolean loading(CommentListActivity thread) {
        FragmentCommentList tab = tab(thread);
        // A task that was never created counts as not running.
        return (tab.dataSource != null && tab.dataSource.isRunning())
                || (tab.loadTask != null && tab.loadTask.isRunning());
    }

    /** The texts of the list row at the adapter position (0 is the post itself). */
    static String row(CommentListActivity thread, int position) {
        ListView list = comments(thread);
        // Position counts from the first adapter row, so the header count is added before asking
        // the adapter for the view.
        return Steps.texts(list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list));
    }

    /** Sends the text from the reply bar and waits for the answer. */
    static void reply(CommentListActivity thread, String text) {
        // sendTask is null until the first send, so the wait also covers a task that has not
        // started yet. If the server refuses the reply, the typed text stays in the edit, which
        // ModerationTest relies on.
        AddPostTest.type(thread.contentEdit, text);
        thread.sendButton.performClick();
        Steps.until(() -> thread.sendTask != null && !thread.sendTask.isRunning());
        Steps.idle();
    }

    /** Taps the current tab again, which reloads the comments. */
    static void reload(CommentListActivity thread) {
        // Tapping the first title tab is what triggers the reload; the wait covers both the data
        // source and the load task.
        thread.titleView.tabText1.performClick();
        Steps.until(() -> !loading(thread));
        Steps.idle();
    }

    static String header(CommentListActivity thread, int id) {
        // Reads a text view of the fragment's header view, such as the comment count or the report
        // label.
        return ((TextView) tab(thread).headerView.findViewById(id)).getText().toString();
    }

    /** Opens the title bar's menu and taps its entry with the label. */
    static void menu(CommentListActivity thread, String label) {
        // The menu is a dialog that holds a grid. The label is checked first, so a missing entry
        // fails with its name instead of clicking position -1.
        thread.titleView.rightButton.performClick();
        GridView grid = Steps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        assertTrue(label, CircleTab.rowWith(grid, R.id.item_action_text, label) >= 0);
        Steps.click(grid, CircleTab.rowWith(grid, R.id.item_action_text, label));
    }

    /** Confirms the app's two-button dialog on screen. */
    static void confirm() {
        // Always acts on the most recent dialog, so it must be called right after the step that
        // shows the question.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        Steps.idle();
    }

    @Test
    public void aReplyIsListedUnderThePostAndRaisesItsCount() {
        TestServer.login(context, "weibo", "7005");
        PostListActivity circle = PostListTest.open(CircleTab.open(context), "语文");
        CommentListActivity thread = openPost(circle, "背古诗的好办法");
        assertTrue(row(thread, 0), row(thread, 0).contains("先理解意思再背，一天五首。"));
        assertTrue(row(thread, 1), row(thread, 1).contains("试过了，很管用\n2楼"));
        assertEquals("1", header(thread, R.id.item_comment_num));

        // typed around a pasted word, the caret stays after the paste
        AddPostTest.type(thread.contentEdit, "谢分享");
        // Worked example: the edit holds 谢分享 and the caret goes after its first character. Pasting
        // 谢 there gives 谢谢分享, with the caret at 2, just past the pasted character.
        thread.contentEdit.setSelection(1);
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "谢"));
        thread.contentEdit.onTextContextMenuItem(android.R.id.paste);
        Steps.idle();
        assertEquals(2, thread.contentEdit.getSelectionEnd());
        // Sends with nothing more typed; the reply listed later is the 谢谢分享 already in the edit,
        // and the edit is cleared afterwards.
        reply(thread, "");
        assertEquals(context.getString(R.string.http_send_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("", thread.contentEdit.getText().toString());
        // The new reply shows only after a reload, as row 2 with 删除 and floor 3, and the header
        // count goes from 1 to 2.
        reload(thread);
        assertTrue(row(thread, 2), row(thread, 2).contains("谢谢分享\n删除\n3楼"));
        assertEquals("2", header(thread, R.id.item_comment_num));
    }

    @Test
    public void thePostIsLikedFavouredAndReported() {
        TestServer.login(context, "weibo", "7005");
        PostListActivity circle = PostListTest.open(CircleTab.open(context), "语文");
        CommentListActivity thread = openPost(circle, "背古诗的好办法");
        ListView list = comments(thread);
        // The like button sits in the post's own row, the first row after the headers.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item_post_menu_like)
                .performClick();
        // likeTask is read inside the wait, so it has to exist once the click has returned.
        Steps.until(() -> !tab(thread).likeTask.isRunning());
        Steps.idle();
        assertTrue(row(thread, 0), row(thread, 0).contains("1点赞"));
        // a second tap counts no more
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item_post_menu_like)
                .performClick();
        // No wait is needed here: the count is checked at once and must still be 1.
        assertTrue(row(thread, 0), row(thread, 0).contains("1点赞"));

        // Favouring toggles, so afterwards the menu offers 取消收藏 in place of 收藏.
        menu(thread, "收藏");
        assertEquals(context.getString(R.string.favor_add), ShadowToast.getTextOfLatestToast());
        menu(thread, "取消收藏");
        assertEquals(context.getString(R.string.favor_remove), ShadowToast.getTextOfLatestToast());

        assertEquals("举报", header(thread, R.id.item_comment_report));
        // Reporting asks first. confirm answers the dialog, and the wait ends on the server's
        // success toast.
        tab(thread).headerView.findViewById(R.id.item_comment_report).performClick();
        confirm();
        Steps.until(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
