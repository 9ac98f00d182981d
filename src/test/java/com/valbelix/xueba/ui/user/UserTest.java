package com.valbelix.xueba.ui.user;

import static com.valbelix.xueba.Steps.follow;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.texts;
import static com.valbelix.xueba.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.request.loader.ImageUpload;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.ui.Screens;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.chat.ChatActivity;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.view.TitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Other users: their profile, my friends and followers, finding a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The value start returns is kept so that tearDown hands the same value back to stop.
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Routes the URL from an empty Activity standing in for the launching screen, with null as the
     * third argument. It returns what follow yields for that activity, which callers cast to the
     * screen the URL should open.
     */
    private static Activity route(String url) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.routeUrl(home, url, null);
        return follow(home);
    }

    /**
     * Joins all text in the activity's view tree into one string, so a check can look for a
     * substring wherever on the screen it is shown.
     */
    private static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * The test proves user_xueba_follow_1 shows while the user is not followed and
     * user_xueba_follow_2 once they are.
     */
    private static String followText(Activity profile) {
        return ((TextView) profile.findViewById(R.id.user_follow_text)).getText().toString();
    }

    @Test
    public void aUserFoundBySearchAndFollowedFromTheirProfileIsInMyFriendsUntilUnfollowed() {
        TestServer.login(app, "weibo", "9001");
        FriendActivity friends = (FriendActivity) route("valbelix://app.example/user/friend");
        // The test needs 9001 to start with nobody followed, so the count reads 关注(0).
        until(() -> screen(friends).contains("关注(0)"));

        ((TitleView) friends.findViewById(R.id.title)).rightText.performClick();
        // Tapping the title's right text opened the search screen, which follow hands back.
        AddFriendActivity search = (AddFriendActivity) follow(friends);
        ((EditText) search.findViewById(R.id.edittext)).setText("数学");
        // The search for 数学 must list exactly one user, and clicking row 0 opens that user's
        // profile.
        search.findViewById(R.id.btn_ok).performClick();
        ListView found = (ListView) search.findViewById(R.id.listview);
        until(() -> found.getAdapter().getCount() == 1);
        Steps.click(found, 0);
        UserDetailActivity profile = (UserDetailActivity) follow(search);
        // Waiting for 一题多解 makes sure the label is read only after the profile's data is on
        // screen.
        until(() -> screen(profile).contains("一题多解"));
        assertEquals(app.getString(R.string.user_xueba_follow_1), followText(profile));

        profile.findViewById(R.id.user_action_follow).performClick();
        until(() -> followText(profile).equals(app.getString(R.string.user_xueba_follow_2)));
        // A freshly routed friend list is opened instead of reusing the old one, so the count
        // 关注(1) comes from a new load.
        FriendActivity again = (FriendActivity) route("valbelix://app.example/user/friend");
        until(() -> screen(again).contains("关注(1)") && screen(again).contains("数学圈主"));

        // A second click on a followed user does not unfollow at once; the confirmation dialog's
        // OK must be pressed first.
        profile.findViewById(R.id.user_action_follow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        until(() -> followText(profile).equals(app.getString(R.string.user_xueba_follow_1)));
        FriendActivity after = (FriendActivity) route("valbelix://app.example/user/friend");
        until(() -> screen(after).contains("关注(0)"));
        assertFalse(screen(after).contains("数学圈主"));
    }

    /** The profile's menu (report, blacklist) and the confirmation it asks for. */
    private static void menu(UserDetailActivity profile, int item) {
        profile.findViewById(R.id.title_right).performClick();
        // item is the row index in the menu list: the tests use 1 to toggle the blacklist and 0 to
        // report.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Every menu action used here asks for confirmation, so OK is pressed on the latest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
    }

    /** The blacklist as settings open it. */
    private static Activity blacklist() {
        // Builds a fresh SettingActivity and clicks the row whose text is setting_blacklist;
        // follow gives the screen that opens.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Screens.withText(settings.getWindow().getDecorView(), settings.getString(R.string.setting_blacklist)).performClick();
        return follow(settings);
    }

    @Test
    public void aBlockedUserIsOnMyBlacklistCannotSeeMyProfileAndIsBackAfterUnblocking() {
        TestServer.login(app, "weibo", "9001");
        UserDetailActivity profile = (UserDetailActivity) route("valbelix://app.example/user/detail?uid=10002");
        until(() -> screen(profile).contains("一题多解"));
        // 9001 blocks uid 10002. Logged in as 9002, opening uid 10001 is then refused, so the test
        // takes 10001 and 10002 as the users behind 9001 and 9002.
        menu(profile, 1);
        until(() -> "加入黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
        Activity blocked = blacklist();
        until(() -> screen(blocked).contains("数学圈主"));

        TestServer.login(app, "weibo", "9002");
        UserDetailActivity mine = (UserDetailActivity) route("valbelix://app.example/user/detail?uid=10001");
        until(() -> "对方已将你拉黑".equals(ShadowToast.getTextOfLatestToast()));
        // 读书破万卷 is text of 10001's profile, and it must not show while blocked.
        assertFalse(screen(mine).contains("读书破万卷"));
        // the empty page stays up when night mode is switched elsewhere, as the "Me" tab does it
        ThemeManager.getInstance(app).toggleNightMode();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.valbelix.xueba.action.br.NIGHT_MODE"));
        idle();
        // Toggling a second time puts the theme back to its state before the test; the broadcast
        // goes out only after the first toggle.
        ThemeManager.getInstance(app).toggleNightMode();
        // The refused profile must not close itself in response to the night-mode broadcast.
        assertFalse(mine.isFinishing());

        TestServer.login(app, "weibo", "9001");
        UserDetailActivity again = (UserDetailActivity) route("valbelix://app.example/user/detail?uid=10002");
        until(() -> screen(again).contains("一题多解"));
        // The same menu item 1 now removes the block, as the toast 移出黑名单成功 shows.
        menu(again, 1);
        until(() -> "移出黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.login(app, "weibo", "9002");
        UserDetailActivity visible = (UserDetailActivity) route("valbelix://app.example/user/detail?uid=10001");
        until(() -> screen(visible).contains("读书破万卷"));
    }

    @Test
    public void aFollowedUsersProfileTakesARemarkAReportAChatAndOpensTheirSections() throws Exception {
        // 9002 asked a question and answered one of 9001's
        TestServer.login(app, "weibo", "9001");
        // The question is made through QuestionApi directly, and its question_id is kept so that
        // 9002 can answer it below.
        String asked = new QuestionApi(app).addQuestion(new ImageUpload("1", "1", "文言文怎么背", null, null, null))
                .asJSONObject().getJSONObject("data").getString("question_id");
        TestServer.login(app, "weibo", "9002");
        new QuestionApi(app).addQuestion(new ImageUpload("1", "2", "函数图像怎么画", null, null, null));
        new QuestionApi(app).addDiscussion(new PostPayload(asked, null, "先理解再背", null, null, null));

        TestServer.login(app, "weibo", "9001");
        UserDetailActivity profile = (UserDetailActivity) route("valbelix://app.example/user/detail?uid=10002");
        // The profile of 10002 must list both the question 9002 asked and the one it answered.
        until(() -> screen(profile).contains("圈子(1)") && screen(profile).contains("话题(1)"));
        assertTrue(screen(profile).contains("函数图像怎么画"));
        assertTrue(screen(profile).contains("文言文怎么背"));
        assertTrue(screen(profile).contains("0/1 道"));
        // The remark row stays hidden until the user is followed, and it appears only after the
        // follow click.
        assertEquals(View.GONE, profile.findViewById(R.id.ll_remark).getVisibility());
        profile.findViewById(R.id.user_action_follow).performClick();
        until(() -> profile.findViewById(R.id.ll_remark).getVisibility() == View.VISIBLE);

        profile.findViewById(R.id.ll_remark).performClick();
        // Robolectric records started activities without launching them, so the test builds
        // TextInputActivity itself from the recorded intent.
        Intent edit = shadowOf(profile).getNextStartedActivity();
        TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, edit).setup().get();
        ((EditText) input.findViewById(R.id.edittext)).setText("数学老师");
        ((TitleView) input.findViewById(R.id.title)).rightButton.performClick();
        // The title's right button finishes the input screen with its result.
        assertTrue(input.isFinishing());
        // The result is delivered to the profile by hand with the input's code and intent, as the
        // system would on return.
        shadowOf(profile).receiveResult(edit, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        until(() -> "数学老师".equals(((TextView) profile.findViewById(R.id.tv_remark)).getText().toString()));
        FriendActivity friends = (FriendActivity) route("valbelix://app.example/user/friend");
        // The remark also replaces the name shown in the friend list.
        until(() -> screen(friends).contains("数学老师"));

        menu(profile, 0);
        // Reporting (item 0) shows progressDialog; the test waits for it to close, then expects no
        // toast at all.
        until(() -> !((android.app.Dialog) profile.progressDialog).isShowing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.user_action_chat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        // Only the started intent is checked; ChatActivity itself is never built.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        ((View) Screens.withText(profile.getWindow().getDecorView(), "圈子(1)").getParent()).performClick();
        // Clicking the row that holds 圈子(1) starts UserForumActivity, checked by its intent alone.
        assertEquals(UserForumActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        ((View) Screens.withText(profile.getWindow().getDecorView(), "话题(1)").getParent()).performClick();
        // The topics row is followed into a real UserPostActivity, which must load its post.
        Activity posts = follow(profile);
        assertTrue(posts instanceof UserPostActivity);
        until(() -> screen(posts).contains("背古诗的好办法"));
        ((View) Screens.withText(profile.getWindow().getDecorView(), "函数图像怎么画").getParent()).performClick();
        assertEquals(QuestionDetailActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        TestServer.login(app, "weibo", "9002");
        FriendActivity mine = (FriendActivity) route("valbelix://app.example/user/follower");
        // The follower route opens FriendActivity on ViewPager page 1 rather than page 0.
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.viewpager)).getCurrentItem());
        // 9001 followed 9002 earlier in this test, so 9002 has one follower.
        until(() -> screen(mine).contains("粉丝(1)") && screen(mine).contains("语文圈主"));
    }
}
