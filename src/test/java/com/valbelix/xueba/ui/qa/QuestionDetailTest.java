/*
 * Robolectric tests of the question detail screen, each run against a test server started in setUp
 * and stopped in tearDown. The answer helper posts answers through QuestionApi as other platform
 * users. openDetail goes from the Q&A feed to the detail screen and waits until the reloaded
 * question and all its answer rows are on screen. row and shows then search the visible rows by
 * text. The tests cover adopting and thanking answers, a tap on the footer of a question still
 * loading by id, and the report and favourite actions against the asker's delete.
 */
package com.valbelix.xueba.ui.qa;

import static com.valbelix.xueba.ui.UiDriver.clickInDialog;
import static com.valbelix.xueba.ui.UiDriver.clickRow;
import static com.valbelix.xueba.ui.UiDriver.dialog;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static com.valbelix.xueba.ui.UiDriver.lastToast;
import static com.valbelix.xueba.ui.UiDriver.next;
import static com.valbelix.xueba.ui.UiDriver.start;
import static com.valbelix.xueba.ui.UiDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.view.TitleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionDetailTest {
    private Context context;
    /**
     * Handle returned by TestServer.start; tearDown passes it back to TestServer.stop.
     */
    private String server;

    @Before
    public void setUp() {
        // the feed's guide arrow restarts its animation for ever: frames run only as time passes
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Signs in as the platform user and answers the question (what the answer thread sends). */
    private void answer(String uid, long questionId, String text) throws Exception {
        // The sign-in comes before the API call, so the answer is posted under the account this
        // uid maps to.
        TestServer.login(context, "weibo", uid);
        // Only the question id, as a string in the first slot, and the answer text in the third
        // are filled in.
        JSONObject json = new QuestionApi(context).addDiscussion(
                new PostPayload(String.valueOf(questionId), null, text, null, null, null)).getJson();
        // A non-zero code fails the test here, before any screen is opened.
        assertEquals(0, json.getInt("code"));
    }

    /** From the Q&A feed, taps the question and waits for its answers. */
    private QuestionDetailActivity openDetail(String text, int answers) {
        QuestionListActivity feed = start(new Intent(context, QuestionListActivity.class));
        // The feed loads from the server, so the question's text is waited for before it is
        // clicked.
        assertTrue(until(() -> findText(feed, text) != null));
        ((View) findText(feed, text).getParent()).performClick();
        QuestionDetailActivity detail = next(feed);
        // the cached answers show first; the screen then reloads the question and its answers
        com.valbelix.xueba.entity.circle.Question passed = detail.question;
        // All four must hold together: a new question object, the pull refresh finished, one
        // adapter item per answer plus one for the question header, and enough laid-out rows for
        // row() to find. With answers = 2 the adapter must hold 3 items and at least 3 rows must
        // be laid out.
        assertTrue(until(() -> detail.question != passed && !detail.pullListView.isRefreshing()
                && detail.adapter.getCount() == answers + 1
                && detail.listView.getChildCount() > answers));
        return detail;
    }

    /** The row of the list that shows the text. */
    private static View row(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        // Failing with the text named makes a missing row show up in the test report.
        throw new AssertionError("no row showing " + text);
    }

    /** Whether the row showing rowText also shows label. */
    private static boolean shows(ListView list, String rowText, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Both texts must be in the same row, so a label shown on some other row does not
            // count.
            if (findText(list.getChildAt(i), rowText) != null && findText(list.getChildAt(i), label) != null) {
                return true;
            }
        }
        return false;
    }

    private static String uid(Context context) {
        // This is the app account's uid, not the platform uid given to TestServer.login.
        return AccountManager.getInstance(context).getUser().uid;
    }

    @Test
    public void theAskerAdoptsOneAnswerThanksAnotherAndTheQuestionIsSolved() throws Exception {
        long id = Steps.ask(context, "9001", "4", "2", "三角形内角和为什么是180度？");
        answer("9002", id, "过一个顶点作对边的平行线");
        answer("9003", id, "把三个角撕下来拼一拼");
        // The asker signs back in, since the adopt action on answers is shown only to them.
        TestServer.login(context, "weibo", "9001");

        QuestionDetailActivity detail = openDetail("三角形内角和为什么是180度？", 2);
        assertTrue(shows(detail.listView, "过一个顶点作对边的平行线", "采纳"));
        View first = row(detail.listView, "过一个顶点作对边的平行线");
        // A tap on the row's reply view opens the dialog that clickInDialog then confirms.
        first.findViewById(R.id.item_question_reply).performClick();
        clickInDialog("采纳");
        // The last toast is the failure message, so a server refusal is visible when the wait
        // times out.
        assertTrue(String.valueOf(lastToast()), until(() -> detail.question.solved));
        assertTrue(until(() -> shows(detail.listView, "过一个顶点作对边的平行线", "已采纳")));
        // the adopted answer's bar takes the theme's bottom colour
        TypedValue bottom = new TypedValue();
        // resolveRefs is true, so bottom.data holds the final colour value and not a reference.
        detail.getTheme().resolveAttribute(R.attr.item_head_bottom_bg, bottom, true);
        assertEquals(bottom.data, ((ColorDrawable) row(detail.listView, "过一个顶点作对边的平行线")
                .findViewById(R.id.item_question_reply).getBackground()).getColor());

        // the other answer may now be thanked
        View second = row(detail.listView, "把三个角撕下来拼一拼");
        // Thanking needs no confirmation dialog; the tap alone changes the row's label.
        second.findViewById(R.id.item_question_reply).performClick();
        assertTrue(until(() -> shows(detail.listView, "把三个角撕下来拼一拼", "已感谢")));

        // what the server keeps, as a fresh screen loads it
        detail.finish();
        QuestionDetailActivity again = openDetail("三角形内角和为什么是180度？", 2);
        // This needs no wait, because openDetail has already waited for the reloaded question.
        assertTrue(again.question.solved);
        assertTrue(until(() -> shows(again.listView, "过一个顶点作对边的平行线", "已采纳")
                && shows(again.listView, "把三个角撕下来拼一拼", "已感谢")));
    }

    @Test
    public void aQuestionOpenedByIdTakesATapOnItsFooterWhileItLoads() throws Exception {
        long id = Steps.ask(context, "9001", "4", "2", "怎样记住元素周期表？");
        // The screen gets only the question's id, so detail.question is null until the load
        // finishes.
        QuestionDetailActivity detail = start(new Intent(context, QuestionDetailActivity.class)
                .putExtra("extra_question_id", id));
        // The footer is the last list position, after the header and the answers.
        int footer = detail.listView.getCount() - 1;
        // The click is made straight after start, while the question is still loading, using a
        // view freshly built for the footer position.
        detail.listView.performItemClick(detail.listView.getAdapter().getView(footer, null, detail.listView), footer, footer);
        assertTrue(until(() -> detail.question != null && !detail.pullListView.isRefreshing()));
        assertEquals(id, detail.question.questionId);
        // A count of 1 means only the question header is listed, since no one has answered.
        assertEquals(1, detail.adapter.getCount());
    }

    @Test
    public void othersReportAndKeepTheQuestionWhileTheAskerMayDeleteIt() throws Exception {
        long id = Steps.ask(context, "9001", "4", "2", "求这道方程的解");
        answer("9002", id, "x等于3");
        // Still signed in as 9002 from answer(), so this screen is seen by someone other than the
        // asker.
        QuestionDetailActivity detail = openDetail("求这道方程的解", 1);
        assertEquals(View.VISIBLE, detail.replyView.getVisibility());

        // report from the question's header
        detail.listView.getChildAt(0).findViewById(R.id.item_comment_report).performClick();
        clickInDialog("举报");
        assertTrue(until(() -> "举报成功".equals(lastToast())));

        // favourite from the title menu
        ((TitleView) detail.findViewById(R.id.title)).rightButton.performClick();
        assertTrue(until(() -> findText(dialog().getWindow().getDecorView(), "收藏") != null));
        clickRow(dialog().getWindow().getDecorView(), "收藏");
        assertEquals(context.getString(R.string.favor_add), lastToast());
        // The favourite is checked in the local listing store, keyed by the app uid, type 3 and
        // the question id as a string.
        assertTrue(DaoProvider.getListingStore(context).isFavored(Long.parseLong(uid(context)), 3, String.valueOf(id)));
        detail.finish();

        // the asker sees delete instead of report
        TestServer.login(context, "weibo", "9001");
        QuestionDetailActivity own = openDetail("求这道方程的解", 1);
        // For the asker, replyView is gone, where it was visible to the answerer above.
        assertEquals(View.GONE, own.replyView.getVisibility());
        View header = own.listView.getChildAt(0);
        assertNotNull(findText(header, "删除"));
        // The same view id that reported for the answerer now carries the delete action.
        header.findViewById(R.id.item_comment_report).performClick();
        clickInDialog(context.getString(R.string.btn_delete));
        // A successful delete finishes the detail screen.
        assertTrue(until(own::isFinishing));
        assertEquals("删除成功", lastToast());
        // After the delete, fetching the question's discussions returns a non-zero code.
        JSONObject gone = new QuestionApi(context).getDiscussionGroups(id, null).getJson();
        assertFalse(gone.getInt("code") == 0);
    }
}
