/*
 * Exercises the answer thread screen of the Q&A feature through the UI against a test server. In
 * one test a second user opens a question from the feed, replies with text, an emotion and a
 * gallery picture, and asks for adoption. The test then checks the thread's adapter and the
 * server's stored discussions. In the other test the asker opens the thread from the question
 * detail, adopts the answer there, and then tries to adopt it again from the thread, which the
 * server refuses. Shared helpers wait on the activity's fields and walk view trees to find rows
 * and emotion cells.
 */
package com.valbelix.xueba.ui.qa;

import static com.valbelix.xueba.ui.UiDriver.chooseDialogItem;
import static com.valbelix.xueba.ui.UiDriver.clickInDialog;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static com.valbelix.xueba.ui.UiDriver.lastToast;
import static com.valbelix.xueba.ui.UiDriver.next;
import static com.valbelix.xueba.ui.UiDriver.start;
import static com.valbelix.xueba.ui.UiDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.ui.UiDriver;
import com.valbelix.xueba.view.TitleView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Native graphics mode lets decoding and drawing the test pictures produce real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerThreadTest {
    private Context context;
    private String server;

    @Before
    public void setUp() {
        // the feed's guide arrow restarts its animation for ever: frames run only as time passes
        ShadowChoreographer.setPaused(true);
        // A fresh server per test keeps questions and logins from one test out of the other.
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** The feed row showing the question. */
    private static View feedRow(QuestionListActivity feed, String text) {
        // The row's text may appear only after the feed loads, so the test waits, then finds it
        // again because the lambda's result is not kept.
        assertTrue(until(() -> findText(feed, text) != null));
        View row = findText(feed, text);
        // This climbs from the text view to the direct child of the list, which is the whole row,
        // so ids inside the row can be found.
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Waits until the thread has loaded the question and its answers from the server. */
    private static void loaded(AnswerListActivity thread, int answers) {
        // The question object held before loading is captured, so a new object assigned by the
        // load counts as loaded. The adapter holds the question plus one entry per answer, hence
        // answers + 1.
        Question passed = thread.question;
        assertTrue(until(() -> thread.question != passed && !thread.pullRefreshList.isRefreshing()
                && thread.adapter.getCount() == answers + 1));
    }

    private TitleView title(Activity screen) {
        return (TitleView) screen.findViewById(R.id.title);
    }

    /**
     * This asks the server directly for the stored discussion list of one answerer on one
     * question, bypassing the UI, so assertions check what was really saved.
     */
    private JSONArray discussions(long questionId, String answerUid) throws Exception {
        return new QuestionApi(context).getDiscussions(questionId, answerUid, null).getJson()
                .getJSONObject("data").getJSONArray("discussions");
    }

    @Test
    public void anAnswererRepliesWithTextEmotionAndPictureThenAsksForAdoption() throws Exception {
        // One user asks through Steps, and another user then logs in and answers, so the thread
        // opens as a non-asker's.
        long id = Steps.ask(context, "9001", "5", "4", "用什么公式求圆的面积？");
        TestServer.login(context, "weibo", "9002");
        QuestionListActivity feed = start(new Intent(context, QuestionListActivity.class));
        // The reply button inside the feed row opens the thread screen directly.
        feedRow(feed, "用什么公式求圆的面积？").findViewById(R.id.item_question_reply).performClick();
        AnswerListActivity thread = next(feed);
        // At this point the thread has only the question, with no answers yet.
        loaded(thread, 0);
        // The reply bar shows because the viewer is not the asker.
        assertEquals(View.VISIBLE, thread.replyBar.getVisibility());

        // text, an emotion from the picker and a picture from the gallery
        EditText input = (EditText) thread.findViewById(R.id.item_comment_reply_content);
        input.setText("S等于πr²");
        // The cursor is moved to the end so the emotion is inserted after the typed text rather
        // than at position 0.
        input.setSelection(input.length());
        thread.findViewById(R.id.item_comment_reply_emotion).performClick();
        assertTrue(thread.emotionPicker.isShowing());
        // The picker's pages are built lazily, so the test waits for a page whose grid has laid
        // out a cell before clicking.
        ViewPager pages = findPager(thread.emotionPicker);
        assertTrue(until(() -> firstCell(pages) != null));
        firstCell(pages).performClick();
        String withEmotion = input.getText().toString();
        // Only a prefix check is made, because the inserted emotion's text form is whatever the
        // picker encodes, and its exact string is not asserted.
        assertTrue(withEmotion, withEmotion.startsWith("S等于πr²") && withEmotion.length() > "S等于πr²".length());

        thread.findViewById(R.id.item_comment_reply_image).performClick();
        // Dialog item 1 picks the gallery source; the resulting pick intent is answered with a
        // generated 600x600 picture file.
        chooseDialogItem(1);
        Intent pick = UiDriver.nextForResult(thread);
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                Uri.fromFile(UiDriver.picture(context.getCacheDir(), "circle.jpg", 600, 600))));

        thread.findViewById(R.id.item_comment_reply_send).performClick();
        // The adapter grows from 1 to 2 once the server accepts the reply. The last toast is used
        // as the failure message to show what went wrong.
        assertTrue(String.valueOf(lastToast()), until(() -> thread.adapter.getCount() == 2));
        assertEquals(context.getString(R.string.http_publish_ok), lastToast());
        Answer sent = thread.adapter.getAnswer(1);
        assertEquals(withEmotion, sent.content);
        assertEquals(1, sent.pics.length);
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());

        // the answerer asks the asker to adopt it
        TitleView title = title(thread);
        // The title's right text appears only after the answerer's own reply exists.
        assertTrue(until(() -> title.rightText.getVisibility() == View.VISIBLE));
        assertEquals("求采纳", title.rightText.getText().toString());
        title.rightText.performClick();
        // Asking for adoption adds one more entry to the thread, bringing the count to 3, and
        // hides the button so it cannot be sent twice.
        assertTrue(until(() -> thread.adapter.getCount() == 3));
        assertEquals(View.GONE, title.rightText.getVisibility());

        JSONArray kept = discussions(id, com.valbelix.xueba.config.AccountManager.getInstance(context).getUser().uid);
        // The server keeps 2 discussions for this answerer, with the text-and-emotion reply first.
        assertEquals(2, kept.length());
        assertEquals(withEmotion, kept.getJSONObject(0).getString("content"));
    }

    @Test
    public void adoptingAnAnswerThatIsAlreadyAdoptedSaysSo() throws Exception {
        // The answer is posted through the API as the second user, then the asker logs back in, so
        // every following screen is seen by the asker.
        long id = Steps.ask(context, "9001", "5", "4", "怎样配平化学方程式？");
        TestServer.login(context, "weibo", "9002");
        new QuestionApi(context).addDiscussion(new PostPayload(String.valueOf(id), null, "用得失电子守恒", null, null, null));
        TestServer.login(context, "weibo", "9001");

        // the asker opens the answer's thread from the question
        QuestionListActivity feed = start(new Intent(context, QuestionListActivity.class));
        ((View) findText(feedRow(feed, "怎样配平化学方程式？"), "怎样配平化学方程式？").getParent()).performClick();
        // Tapping the question text's parent in the feed row opens the question detail rather than
        // the reply thread.
        QuestionDetailActivity detail = next(feed);
        assertTrue(until(() -> findText(detail, "用得失电子守恒") != null));
        View answerRow = findText(detail, "用得失电子守恒");
        // As in feedRow, this climbs to the list's direct child to reach the answer row's buttons.
        while (!(answerRow.getParent() instanceof ListView)) {
            answerRow = (View) answerRow.getParent();
        }
        answerRow.findViewById(R.id.item_question_comment).performClick();
        AnswerListActivity thread = next(detail);
        // One answer is expected, so the adapter holds 2 entries.
        loaded(thread, 1);
        TitleView title = title(thread);
        // The asker sees the adopt action in the thread's title.
        assertEquals("采纳", title.rightText.getText().toString());

        // adopted from the question's screen meanwhile
        answerRow.findViewById(R.id.item_question_reply).performClick();
        // This adopts from the detail screen, leaving the thread's title stale on purpose to set
        // up the conflict.
        clickInDialog("采纳");
        assertTrue(until(() -> detail.question.solved));

        // the thread still offers it; the server answers that it is already adopted
        title.rightText.performClick();
        clickInDialog("采纳");
        // After the server refuses, the title switches to the adopted label and a toast explains
        // the refusal.
        assertTrue(until(() -> "已采纳".equals(title.rightText.getText().toString())));
        assertEquals("已经采纳过回答了", lastToast());
        // The refusal adds nothing to the thread or to the server's stored discussions: still 2
        // entries each.
        assertEquals(2, thread.adapter.getCount());
        assertEquals(2, discussions(id, thread.qaGroup.answer.user.uid).length());
    }

    /**
     * Only direct children are scanned; a pager nested deeper is not found and fails the test.
     */
    private static ViewPager findPager(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) group.getChildAt(i);
            }
        }
        throw new AssertionError("no pager");
    }

    /** The first emotion cell of the pager's page on screen. */
    private static View firstCell(ViewPager pages) {
        // The pager can hold several page views; the first page whose grid has laid-out children
        // is used. The cell is the first child of the grid's first item view, which assumes that
        // item is a ViewGroup. Null means nothing is laid out yet, which lets until keep waiting.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            AbsListView grid = page instanceof AbsListView ? (AbsListView) page : findGrid(page);
            if (grid != null && grid.getChildCount() > 0) {
                return ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
            }
        }
        return null;
    }

    /**
     * This is a depth-first search that returns the first AbsListView found, including the view
     * itself.
     */
    private static AbsListView findGrid(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
