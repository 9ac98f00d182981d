/*
 * Logs in through the test server as a platform user and checks the stored session. The account is
 * valid after login, and the same platform and id map to the same uid on a second login. The same
 * id on another platform maps to a different uid.
 */
package com.valbelix.xueba.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {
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

    @Test
    public void platformLoginStoresAValidSessionForTheSameUserEachTime() {
        TestServer.login(context, "weibo", "5001");
        AccountManager account = AccountManager.getInstance(context);
        assertTrue(account.isSessionValid());
        String uid = account.getUser().uid;

        TestServer.login(context, "weibo", "5001");
        assertEquals(uid, AccountManager.getInstance(context).getUser().uid);
        TestServer.login(context, "qq", "5001");
        // Id 5001 under qq is a different account from 5001 under weibo.
        assertNotEquals(uid, AccountManager.getInstance(context).getUser().uid);
    }
}
