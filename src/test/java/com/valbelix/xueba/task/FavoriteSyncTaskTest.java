/*
 * Covers the sync task through one sequence for a single user: add a favourite and sync, remove it
 * and sync, sync with nothing pending, then sign out and sync. State carried between steps lives
 * in the listing store rows for the user and in the preference named favor_current_version
 * followed by the uid.
 */
package com.valbelix.xueba.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.database.ListingStore;
import com.valbelix.xueba.entity.favor.Favor;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.request.loader.ApiResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites saved on the phone are sent to the server by the sync task and marked synced. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSyncTaskTest {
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
     * Runs a fresh task and returns what its callback delivered. The one-element array lets the
     * anonymous callback write a result the method can read; it stays null if no result arrives.
     */
    private ApiResult sync() {
        final ApiResult[] delivered = new ApiResult[1];
        FavoriteSyncTask task = new FavoriteSyncTask(context);
        task.setCallback(new ApiRequest.ResultCallback<ApiResult>() {
            @Override
            public void handleResult(ApiResult result) {
                delivered[0] = result;
            }
        });
        task.execute();
        TestServer.finish(task);
        // The task must have ended once TestServer.finish returns.
        assertFalse(task.isRunning());
        return delivered[0];
    }

    @Test
    public void addedAndRemovedFavouritesAreSentAndMarkedSynced() {
        TestServer.login(context, "weibo", "5401");
        String uid = AccountManager.getInstance(context).getUser().uid;
        long id = Long.parseLong(uid);
        ListingStore<Favor> favors = DaoProvider.getListingStore(context);
        favors.addFavor(new FavorWeb("Exam tips", "http://localhost/tips", id, 2));
        // needsRefresh is true while a local change has not been sent.
        assertTrue(favors.needsRefresh(id));

        ApiResult added = sync();
        assertEquals(0, added.type);
        assertEquals(Boolean.TRUE, added.data);
        assertFalse(favors.needsRefresh(id));
        assertTrue(favors.isFavored(id, 2, "http://localhost/tips"));
        // Version after the first sync; removing and syncing must raise it by exactly one, for
        // example 7 to 8.
        String version = PreferenceHelper.getInstance(context).getString("favor_current_version" + uid);

        favors.removeFavor(id, 2, "http://localhost/tips");
        assertEquals(Boolean.TRUE, sync().data);
        assertFalse(favors.needsRefresh(id));
        assertEquals(Long.parseLong(version) + 1,
                Long.parseLong(PreferenceHelper.getInstance(context).getString("favor_current_version" + uid)));
        // With nothing pending, a third sync reports FALSE.
        assertEquals(Boolean.FALSE, sync().data);

        // Clearing local data signs the user out, after which a sync reports TYPE_ERROR.
        ClearLocalDataTask signOut = new ClearLocalDataTask(context);
        signOut.execute();
        TestServer.finish(signOut);
        assertEquals(ApiResult.TYPE_ERROR, sync().type);
    }
}
