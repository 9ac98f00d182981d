/*
 * Checks what the Q&A feature shows to an asker and an answerer after one answer exists. Setup has
 * one user ask through Steps and a second user answer through the API, so each test starts with
 * one question and one answer on the server. The tests cover opening the answer's thread from the
 * asker's message list, the feed storing question categories on first open, and each user's list
 * of asked and answered questions.
 */
package com.valbelix.xueba.ui.qa;

import static com.valbelix.xueba.ui.UiDriver.clickRow;
import static com.valbelix.xueba.ui.UiDriver.clickText;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static com.valbelix.xueba.ui.UiDriver.findTextContaining;
import static com.valbelix.xueba.ui.UiDriver.next;
import static com.valbelix.xueba.ui.UiDriver.start;
import static com.valbelix.xueba.ui.UiDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.ui.user.UserAnswerQuestionActivity;
import com.valbelix.xueba.ui.user.UserQuestionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;


/**
 * Native graphics mode matches the other Q&A UI tests, whose screens load images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QaMessagesAndListsTest {
    private Context context;
    private String server;

    @Before
    public void setUp() throws Exception {
        // the feed's guide arrow restarts its animation for ever: frames run only as time passes
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // 9001 asks, 9002 answers
        long id = Steps.ask(context, "9001", "6", "3", "这个从句怎么翻译？");
        TestServer.login(context, "weibo", "9002");
        new QuestionApi(context).addDiscussion(new PostPayload(String.valueOf(id), null, "先找主干再译从句", null, null, null));
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void theAskerIsToldOfTheAnswerAndOpensItsThreadFromTheMessage() {
        TestServer.login(context, "weibo", "9001");
        QuestionListActivity feed = start(new Intent(context, QuestionListActivity.class));
        clickText(feed, "消息");
        MessageQaListActivity messages = next(feed);
        View root = messages.getWindow().getDecorView();
        // Only part of the text is matched because the message row may wrap the answer in more
        // text.
        assertTrue(until(() -> findTextContaining(root, "先找主干再译从句") != null));
        clickRow(findTextContaining(root, "先找主干再译从句"));
        AnswerListActivity thread = next(messages);
        // Two adapter entries mean the question plus the single answer from setup.
        assertTrue(until(() -> thread.adapter.getCount() == 2 && !thread.pullRefreshList.isRefreshing()));
        assertEquals("先找主干再译从句", thread.adapter.getAnswer(1).content);
        assertEquals("这个从句怎么翻译？", thread.question.content);
    }

    @Test
    public void theFeedFetchesTheQuestionCategoriesOnItsFirstOpening() {
        // The categories are absent before the feed opens, so their presence afterwards proves the
        // feed fetched them.
        assertNull(PreferenceHelper.getInstance(context).getString("qa_category", null));
        start(new Intent(context, QuestionListActivity.class));
        assertTrue(until(() -> PreferenceHelper.getInstance(context).getString("qa_category", null) != null));
    }

    @Test
    public void aUsersQuestionsAndAnsweredQuestionsAreListed() {
        // the asker's own profile rows: "问题"
        TestServer.login(context, "weibo", "9001");
        // Each list is opened with the logged-in user's object as the user extra and must show the
        // setup question.
        UserQuestionActivity asked = start(new Intent(context, UserQuestionActivity.class)
                .putExtra("extra_user", AccountManager.getInstance(context).getUser()));
        assertTrue(until(() -> findText(asked, "这个从句怎么翻译？") != null));

        // the answerer's: "回答"
        TestServer.login(context, "weibo", "9002");
        UserAnswerQuestionActivity answered = start(new Intent(context, UserAnswerQuestionActivity.class)
                .putExtra("extra_user", AccountManager.getInstance(context).getUser()));
        assertTrue(until(() -> findText(answered, "这个从句怎么翻译？") != null));
    }
}
