/*
 * Fetches the profile through UserInfoTask against the local test server twice. Signed in, the
 * returned User must match the account's uid; with no login, the request is refused.
 */
package com.valbelix.xueba.task;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTaskTest {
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
     * Runs a task with both flags true, lets TestServer.finish complete it, then returns the
     * result get() yields, cast to ApiResult.
     */
    private ApiResult fetchProfile() throws Exception {
        UserInfoTask task = new UserInfoTask(context, true, true);
        task.execute(new Void[0]);
        TestServer.finish(task);
        return (ApiResult) task.get();
    }

    @Test
    public void theSignedInUsersProfileIsReadBack() throws Exception {
        TestServer.login(context, "weibo", "9001");

        ApiResult result = fetchProfile();

        // Type 0 marks success, and data then holds the User.
        assertEquals(0, result.type);
        User user = (User) result.data;
        assertEquals(AccountManager.getInstance(context).getUser().uid, user.uid);
        assertEquals("语文圈主", user.nickname);
        assertEquals("读书破万卷", user.signature);
    }

    @Test
    public void aCallWithoutATokenIsRefusedAndReportedAsAnError() throws Exception {
        // No login happens in this test, so the call carries no token; the refusal arrives as
        // TYPE_ERROR with code 1001.
        ApiResult result = fetchProfile();

        assertEquals(ApiResult.TYPE_ERROR, result.type);
        assertEquals(1001, result.code);
    }
}
