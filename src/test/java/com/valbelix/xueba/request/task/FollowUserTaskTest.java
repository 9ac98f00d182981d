/*
 * Runs FollowUserTask against the test server and checks its result and the first tab of
 * FriendActivity. Logging in as 9002 first reads that account's uid, then logging in as 9001 makes
 * it the account that follows. After a follow (action 1), the tab lists that one user and reads
 * 关注(1); after an unfollow (action 2) and a refresh, it lists no one and reads 关注(0).
 */
package com.valbelix.xueba.request.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.ui.user.FragmentFollower;
import com.valbelix.xueba.ui.user.FriendActivity;
import com.valbelix.xueba.util.UiUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowUserTaskTest {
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
     * executeTask starts the task, TestServer.finish lets it complete, and get returns its result
     * cast to ApiResult.
     */
    private ApiResult follow(int action, String uid) throws Exception {
        FollowUserTask task = new FollowUserTask(context, action, uid);
        task.executeTask(new Void[0]);
        TestServer.finish(task);
        return (ApiResult) task.get();
    }

    @Test
    public void followAndUnfollowChangeTheFriendsList() throws Exception {
        TestServer.login(context, "weibo", "9002");
        String friendUid = AccountManager.getInstance(context).getUser().uid;
        TestServer.login(context, "weibo", "9001");

        ApiResult followed = follow(1, friendUid);
        // The follow returns type 0 with data Boolean.FALSE.
        assertEquals(0, followed.type);
        assertEquals(Boolean.FALSE, followed.data);

        FriendActivity screen = Robolectric.buildActivity(FriendActivity.class).setup().get();
        TextView friendTab = (TextView) screen.findViewById(R.id.user_friend);
        // FragmentPagerAdapter tags each page as "android:switcher:<pager id>:<position>", so this
        // finds the page at position 0.
        FragmentFollower friends = (FragmentFollower) screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        // The list loads asynchronously, so until waits for the count; the assertion fails if it
        // never reaches 1.
        assertTrue(TestServer.until(() -> friends.adapter.getCount() == 1));
        assertEquals(friendUid, ((User) friends.adapter.getItem(0)).uid);
        assertEquals("关注(1)", friendTab.getText().toString());

        assertEquals(0, follow(2, friendUid).type);
        // After the unfollow, the list is refreshed so that it reloads from the server.
        UiUtil.refreshDelayed(friends.pullToRefreshList);
        assertTrue(TestServer.until(() -> friends.adapter.getCount() == 0));
        assertEquals("关注(0)", friendTab.getText().toString());
    }
}
