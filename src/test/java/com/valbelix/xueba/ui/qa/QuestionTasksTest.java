/*
 * Runs the full adopt path and then adopts the same answer a second time. An answerer's uid is
 * looked up first. The asker then publishes a question through AddQuestionActivity. The answerer
 * finds the question in the feed and answers it in AnswerListActivity. Finally the asker runs
 * AnswerDetailTask on the answer's group twice and checks the two results: a success carrying the
 * answer, then a message result saying it was already adopted.
 */
package com.valbelix.xueba.ui.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.task.AnswerDetailTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.IntFunction;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionTasksTest {
    private Context context;
    private String server;

    @Before
    public void setUp() {
        // the question feed's guide arrow restarts its animation for ever: frames run only as time passes
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    private String signIn(String platformUid) {
        TestServer.login(context, "weibo", platformUid);
        // Returns the app account's uid, which differs from the platform uid passed in.
        return AccountManager.getInstance(context).getUser().uid;
    }

    /**
     * Linear search over the first count items, skipping nulls. It returns null when nothing
     * matches, which lets it sit inside TestServer.until with the result written into an array.
     */
    private static <T> T find(IntFunction<T> items, int count, Predicate<T> test) {
        for (int i = 0; i < count; i++) {
            T item = items.apply(i);
            if (item != null && test.test(item)) {
                return item;
            }
        }
        return null;
    }

    private ApiResult adopt(long groupId) throws Exception {
        AnswerDetailTask task = new AnswerDetailTask(context, String.valueOf(groupId));
        task.execute(new Void[0]);
        // get is called only after TestServer.finish(task) has returned, so it reads the result of
        // the finished run.
        TestServer.finish(task);
        return (ApiResult) task.get();
    }

    @Test
    public void theAskerAdoptsAnAnswerAndASecondAdoptIsReportedAsAlreadyAdopted() throws Exception {
        // Signing in as 7002 here only records its app uid, which is needed for extra_answer_uid
        // later.
        String answererUid = signIn("7002");
        signIn("7001");
        AddQuestionActivity ask = Robolectric.buildActivity(AddQuestionActivity.class).setup().get();
        ask.gradeId = 1; // 初一 数学, as the category selector sets them
        ask.courseId = 2;
        ask.contentEdit.setText("x+1=3，x等于几？");
        ask.publish();
        // The publish is confirmed by the add-question screen finishing.
        assertTrue(TestServer.until(ask::isFinishing));

        signIn("7002");
        QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        // A one-element array lets the polling lambda hand the found question out of the wait.
        Question[] asked = new Question[1];
        assertTrue(TestServer.until(() -> (asked[0] = find(list.adapter::getQuestion, list.adapter.getCount(),
                q -> q.content.startsWith("x+1=3"))) != null));
        // The answer thread gets the question object, has its input method open, and is told the
        // answerer's uid.
        Intent intent = new Intent(context, AnswerListActivity.class).putExtra("extra_question", asked[0])
                .putExtra("extra_input_method", true).putExtra("extra_answer_uid", answererUid);
        AnswerListActivity thread = Robolectric.buildActivity(AnswerListActivity.class, intent).setup().get();
        thread.replyContent.setText("x=2");
        thread.sendAnswer();
        Answer[] answer = new Answer[1];
        assertTrue(TestServer.until(() -> (answer[0] = find(thread.adapter::getAnswer, thread.adapter.getCount(),
                a -> "x=2".equals(a.content))) != null));

        signIn("7001");
        // Type 0 is a success, and its data is the adopted Answer with the same group id.
        ApiResult adopted = adopt(answer[0].groupId);
        assertEquals(0, adopted.type);
        assertEquals(answer[0].groupId, ((Answer) adopted.data).groupId);
        // The second adopt of the same group comes back as a message result with code 7122 and the
        // server's text.
        ApiResult again = adopt(answer[0].groupId);
        assertEquals(ApiResult.TYPE_MESSAGE, again.type);
        assertEquals(7122, again.code);
        assertEquals("已经采纳过回答了", again.message);
    }
}
