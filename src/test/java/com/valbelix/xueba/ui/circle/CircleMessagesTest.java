/*
 * Tests for the main screen's messages tab: circle replies, admin system messages and the unread
 * badge. The tests switch users with TestServer.login, so that one user's action shows up as
 * another user's message. The helpers main, openMessages and tapMessage build the main screen,
 * open the circle message page and wait for it to load, then tap a row's menu; the helpers are
 * also used from AddPostTest.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.qa.FragmentMessageQuestionList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Circle messages on the messages tab: a reply to my post or comment, opened and answered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleMessagesTest {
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

    /** Opens the main screen's messages tab on its circle page and waits for the messages. */
    static FragmentMessageCircleList openMessages(MainActivity main) {
        // tab_dashboard switches the main screen to its messages tab; the circle page is expected
        // to be the first page of the pager.
        main.findViewById(R.id.tab_dashboard).performClick();
        Steps.idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
        ViewPager pages = (ViewPager) tab.getView().findViewById(R.id.viewpager);
        assertEquals(0, pages.getCurrentItem());
        FragmentMessageCircleList circle = null;
        // Finds the circle message fragment among the tab's child fragments. If more than one
        // matches, the last one wins; if none matches, the result is null.
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentMessageCircleList) {
                circle = (FragmentMessageCircleList) f;
            }
        }
        // The loop reassigns circle, so it cannot be captured by the lambda; this final copy can.
        FragmentMessageCircleList list = circle;
        Steps.until(() -> list.dataSource != null && !list.dataSource.isRunning());
        Steps.idle();
        return list;
    }

    static MainActivity main(Context context) {
        // setup takes the activity through create, start and resume before the test uses it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class))
                .setup().get();
        Steps.idle();
        return main;
    }

    /** Taps the message row and picks an entry of the menu it opens. */
    static void tapMessage(FragmentMessageCircleList messages, int position, int entry) {
        // List headers are added so that position counts from the first message.
        Steps.click(messages.listView, messages.listView.getHeaderViewsCount() + position);
        // Menu entry 1 opens the original (查看原文) and entry 0 opens a quick reply (快速回复), as the
        // first test uses them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Steps.idle();
    }

    @Test
    public void aReplyLeavesTheAuthorAMessageThatOpensTheFloorAndIsAnsweredFromThere() {
        TestServer.login(context, "weibo", "7009");
        // User 7009 replies on a post; user 9002 is then expected to see that reply as their first
        // circle message.
        CommentListActivity thread = ModerationTest.open("背古诗的好办法");
        CommentListTest.reply(thread, "谢谢分享");

        TestServer.login(context, "weibo", "9002");
        MainActivity main = main(context);
        FragmentMessageCircleList messages = openMessages(main);
        String row = Steps.texts(messages.listView.getAdapter().getView(0, null, messages.listView));
        assertTrue(row, row.contains("谢谢分享\n话题：背古诗的好办法"));

        // 查看原文: the floor of that reply, under its post
        tapMessage(messages, 0, 1);
        SubCommentListActivity floor = Steps.start(main, SubCommentListActivity.class);
        // The floor screen loads its first page asynchronously, so the test waits for
        // firstPageLoader to finish.
        Steps.until(() -> floor.firstPageLoader != null && !floor.firstPageLoader.isRunning());
        Steps.idle();
        assertTrue(Steps.texts(floor.headView).contains("谢谢分享"));

        // 快速回复: the answer goes into that floor and leaves the replier a message
        tapMessage(messages, 0, 0);
        ReplyActivity reply = Steps.start(main, ReplyActivity.class);
        AddPostTest.type(reply.editText, "不客气");
        reply.titleView.rightButton.performClick();
        Steps.until(() -> reply.isFinishing());
        assertEquals(context.getString(R.string.http_send_ok), ShadowToast.getTextOfLatestToast());

        // After the quick reply, the original replier (7009) finds the answer in their own
        // messages.
        TestServer.login(context, "weibo", "7009");
        FragmentMessageCircleList mine = openMessages(main(context));
        row = Steps.texts(mine.listView.getAdapter().getView(0, null, mine.listView));
        assertTrue(row, row.contains("不客气\n") && row.contains("谢谢分享") && row.contains("话题：背古诗的好办法"));
    }

    @Test
    public void anAdminsActionOnMyPostIsASystemMessageThatOpensThePost() {
        TestServer.login(context, "weibo", "9001");
        CommentListActivity thread = ModerationTest.open("周记写什么");
        // An admin marks the post elite; the author, logged in through qq as 9003, then gets a
        // system message about it.
        ModerationTest.choose(thread, 0, "*加精");
        ModerationTest.confirmUntil(context.getString(R.string.circle_toast_add_elite));

        TestServer.login(context, "qq", "9003");
        MainActivity main = main(context);
        main.findViewById(R.id.tab_dashboard).performClick();
        Steps.idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
        ((ViewPager) tab.getView().findViewById(R.id.viewpager)).setCurrentItem(4);
        Steps.idle();
        FragmentMessageSysList system = null;
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentMessageSysList) {
                system = (FragmentMessageSysList) f;
            }
        }
        FragmentMessageSysList list = system;
        // pages other than the first load when pulled
        list.pullToRefreshList.setRefreshing();
        Steps.until(() -> list.dataSource != null && !list.dataSource.isRunning());
        Steps.idle();
        assertTrue(Steps.texts(list.listView), Steps.texts(list.listView).contains("你的话题「周记写什么」被加精\n"));
        Steps.click(list.listView, list.listView.getHeaderViewsCount());
        // Tapping the first message row starts the post screen, which is opened from the main
        // activity.
        CommentListActivity post = (CommentListActivity) Steps.follow(main);
        assertEquals("周记写什么", post.post.title);
    }

    @Test
    public void unreadCountsReachTheMessagesTabBadgeAndOpeningTheirPagesClearsThem() throws Exception {
        // User 9002 asks a question and gets back its id, which 7009 then uses to add a
        // discussion.
        long question = Steps.ask(context, "9002", "6", "3", "这道题怎么做？");
        openMessages(main(context));
        TestServer.login(context, "weibo", "7009");
        // One discussion on the question and one reply on the circle post give user 9002 two
        // unread items.
        new QuestionApi(context).addDiscussion(new PostPayload(String.valueOf(question), null, "先画图", null, null, null));
        CommentListTest.reply(ModerationTest.open("背古诗的好办法"), "谢谢分享");

        TestServer.login(context, "weibo", "9002");
        MainActivity main = main(context);
        // the count sync that the main screen starts, run as the system runs a started service
        Steps.runStartedServices();
        TextView badge = (TextView) main.findViewById(R.id.msg_text_circle);
        Steps.until(() -> badge.getVisibility() == View.VISIBLE);
        // The badge shows the total of both unread kinds, here 2.
        assertEquals("2", badge.getText().toString());

        openMessages(main);
        // Opening the circle page clears only the circle unread, which takes the badge from 2 to
        // 1.
        Steps.until(() -> "1".contentEquals(badge.getText()));
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
        ((ViewPager) tab.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        Steps.idle();
        // the Q&A page loads when pulled
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentMessageQuestionList) {
                ((FragmentMessageQuestionList) f).pullToRefreshList.setRefreshing();
            }
        }
        // Once the Q&A page has loaded, no unread remains and the badge is hidden.
        Steps.until(() -> badge.getVisibility() == View.GONE);
    }
}
