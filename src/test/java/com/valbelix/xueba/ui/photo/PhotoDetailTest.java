/*
 * Robolectric tests of the photo detail page, run with native graphics against a local test
 * server. They cover posting a photo, liking and unliking it from a second account, the likers
 * screen, the hot feed, deletion by the owner, the like notice in the messages tab, and a page
 * that is rebound while a slow photo load is still pending. The helpers switch accounts through
 * TestServer.login, post through AddPhotoActivity, and wait on asynchronous loads with until.
 * SlowLink sits between the app and the server as a TCP relay and holds one chosen request until
 * the test releases it.
 */
package com.valbelix.xueba.ui.photo;

import static com.valbelix.xueba.ui.UiDriver.clickInDialog;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static com.valbelix.xueba.ui.UiDriver.findTextContaining;
import static com.valbelix.xueba.ui.UiDriver.lastToast;
import static com.valbelix.xueba.ui.UiDriver.next;
import static com.valbelix.xueba.ui.UiDriver.start;
import static com.valbelix.xueba.ui.UiDriver.texts;
import static com.valbelix.xueba.ui.UiDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.UiDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailTest {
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

    /** The photo page once it shows the loaded photo. */
    private static PhotoDetailView page(PhotoDetailActivity detail) {
        // A page counts as loaded only once the first child's model has its photo and a like label
        // in either state is shown. texts(detail) is the failure message, so a timeout reports
        // what the screen showed.
        assertTrue(texts(detail), until(() -> detail.viewPager.getChildCount() > 0
                && ((PhotoDetailView) detail.viewPager.getChildAt(0)).model.photo != null
                && (findText(detail, "喜欢") != null || findText(detail, "已喜欢") != null)));
        return (PhotoDetailView) detail.viewPager.getChildAt(0);
    }

    private JSONArray likers(long photoId) throws Exception {
        // The likers are read straight from the server through PhotoApi, apart from whatever the
        // UI shows.
        return new PhotoApi(context).getLikes(String.valueOf(photoId), null).getJson()
                .getJSONObject("data").getJSONArray("likes");
    }

    /** 9001 posts a photo, as a feed's camera button hands the picked picture to the post screen. */
    private PhotoDetailActivity post() throws Exception {
        TestServer.login(context, "weibo", "9001");
        // The picture is a 640 by 640 file in the cache directory, handed over as a string URI in
        // extra_photo_uri, as a feed's camera button would hand it.
        Uri picture = Uri.fromFile(UiDriver.picture(context.getCacheDir(), "pen.jpg", 640, 640));
        AddPhotoActivity add = start(new Intent(context, AddPhotoActivity.class).putExtra("extra_photo_uri", picture.toString()));
        // title_right submits the post. The last toast is the failure message if the screen never
        // finishes, and next returns the detail screen the post opened.
        add.findViewById(R.id.title_right).performClick();
        assertTrue(String.valueOf(lastToast()), until(add::isFinishing));
        return next(add);
    }

    @Test
    public void likingAddsTheLikerUnlikingTakesThemOffAndOnlyTheOwnerMayDelete() throws Exception {
        PhotoDetailActivity own = post();
        long id = page(own).model.photoId;
        // The owner's page offers the delete label, while the other account's page further down
        // offers a report label instead.
        assertNotNull(findText(own, "删除"));
        own.finish();

        // 9002 opens it from a link and likes it
        TestServer.login(context, "weibo", "9002");
        String me = AccountManager.getInstance(context).getUser().uid;
        PhotoDetailActivity detail = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("valbelix://app.example/photo/detail?photo_id=" + id)).setClass(context, PhotoDetailActivity.class));
        PhotoDetailView page = page(detail);
        assertNotNull(findText(detail, "举报"));
        // The label flips at once on click. Waiting for likeTask to stop makes sure the server has
        // the like before the likers are read.
        page.findViewById(R.id.item_comment_bottom_like_layout).performClick();
        assertNotNull(findText(detail, "已喜欢"));
        assertTrue(until(() -> !page.likeTask.isRunning()));
        JSONArray likes = likers(id);
        assertEquals(1, likes.length());
        assertEquals(me, likes.getJSONObject(0).getJSONObject("user").getString("uid"));

        // the likers screen lists 9002; the hot feed now has the photo
        PhotoLikeActivity likersScreen = start(new Intent(context, PhotoLikeActivity.class)
                .putExtra("extra_feed_photo", page.model.photo));
        String name = AccountManager.getInstance(context).getUser().nickname;
        assertTrue(texts(likersScreen), until(() -> findText(likersScreen, name) != null));
        PhotoFeedListActivity wall = start(new Intent(context, PhotoFeedListActivity.class));
        assertTrue(until(() -> findText(wall, "热门照片") != null));
        findText(wall, "热门照片").performClick();
        PhotoFeedHotActivity hot = next(wall);
        // After the like, the posted photo is the first item in the hot feed.
        assertEquals(id, ((FeedPhoto) PostPhotoTest.feed(hot, R.id.content).adapter.getItem(0)).id);

        // unliking takes 9002 off again
        page.findViewById(R.id.item_comment_bottom_like_layout).performClick();
        assertNotNull(findText(detail, "喜欢"));
        assertTrue(until(() -> !page.likeTask.isRunning()));
        assertEquals(0, likers(id).length());

        // the owner deletes it from the page
        detail.finish();
        TestServer.login(context, "weibo", "9001");
        // The owner opens the page by the photo_id extra rather than by a link.
        PhotoDetailActivity mine = start(new Intent(context, PhotoDetailActivity.class).putExtra("photo_id", id));
        // For the owner the item_comment_report view is the delete action, and clicking it asks
        // for confirmation in a dialog.
        page(mine).findViewById(R.id.item_comment_report).performClick();
        clickInDialog("确定");
        assertTrue(until(mine::isFinishing));
        assertEquals("删除成功", lastToast());
        JSONObject gone = new PhotoApi(context).getPhoto(String.valueOf(id)).getJson();
        // A non-zero code from the server shows that the photo can no longer be fetched.
        assertTrue(gone.getInt("code") != 0);
    }

    @Test
    public void theOwnerIsToldOfALikeInTheMessagesTabAndOpensThePhotoFromIt() throws Exception {
        long id = page(post()).model.photoId;
        TestServer.login(context, "weibo", "9002");
        String liker = AccountManager.getInstance(context).getUser().nickname;
        // The like is added straight through the API, where code 0 means success, so only the
        // notice side goes through the UI.
        assertEquals(0, new PhotoApi(context).addLike(String.valueOf(id)).getJson().getInt("code"));

        TestServer.login(context, "weibo", "9001");
        MainActivity main = start(new Intent(context, MainActivity.class));
        main.findViewById(R.id.tab_dashboard).performClick();
        ViewPager pages = (ViewPager) main.findViewById(R.id.viewpager);
        // Page 3 of the dashboard pager is where the test expects the like notice, found by the
        // liker's nickname.
        pages.setCurrentItem(3);
        assertTrue(texts(main), until(() -> findTextContaining(pages, liker) != null));
        View row = findTextContaining(pages, liker);
        ((View) row.getParent()).findViewById(R.id.item_message_imageview).performClick();
        PhotoDetailActivity opened = next(main);
        assertEquals(id, page(opened).model.photoId);
    }

    @Test
    public void aPageReboundWhileAnotherPhotoLoadsKeepsItsOwnPhoto() throws Exception {
        long first = page(post()).model.photoId;
        long second = page(post()).model.photoId;
        // The trailing space ends the held request line at the id, so a first id of 12 holds
        // "photo_id=12 " but not a request for 123.
        SlowLink link = new SlowLink(server, "GET /v1/photo/detail?photo_id=" + first + " ");
        // setHost points the app's API calls at the relay, so they all pass through SlowLink.
        BaseApi.setHost(context, link.base);
        try {
            // a feed opens its photos by id; the first page's photo is slow to come
            PhotoDetailActivity detail = start(new Intent(context, PhotoDetailActivity.class)
                    .putExtra("photo_ids", new long[]{first, second, first, second, second})
                    .putExtra("extra_photo_index", 0));
            assertTrue(until(() -> link.held));
            // meanwhile the swipes on to the fourth photo rebind the first page's view to the fifth
            for (int page = 1; page <= 3; page++) {
                detail.viewPager.setCurrentItem(page, false);
            }
            // The release comes only after the swipes, so the late response arrives after the view
            // has been rebound.
            link.release.countDown();
            PhotoDetailView.PhotoDetailModel fifth = (PhotoDetailView.PhotoDetailModel) detail.photos.get(4);
            assertTrue(until(() -> ((PhotoDetailView.PhotoDetailModel) detail.photos.get(0)).photo != null));
            // The fifth model must either still be loading or hold the second photo, never the
            // first photo's late response.
            assertTrue(fifth.photo == null || fifth.photo.id == second);
        } finally {
            // Closing the relay in finally hangs up its connections even when an assertion fails.
            link.close();
        }
    }

    /**
     * Passes connections on to the server, holding back the request that starts with the given line
     * until released.
     */
    private static class SlowLink {
        /**
         * Port 0 lets the system pick a free port, and binding to the loopback address keeps the
         * relay local.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final String base = "http://127.0.0.1:" + socket.getLocalPort();
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * A copy-on-write list lets the accept thread add sockets while close iterates over them
         * from the test thread.
         */
        final List<Socket> open = new CopyOnWriteArrayList<Socket>();
        /**
         * held is written on a pipe thread and polled by until on the test thread, hence volatile.
         */
        volatile boolean held;

        SlowLink(String server, String slowRequest) throws IOException {
            URI upstream = URI.create(server);
            new Thread(() -> {
                try {
                    // Each accepted connection gets its own upstream socket and two pipe threads:
                    // responses flow back unchanged, while requests are checked for the slow
                    // request line.
                    while (true) {
                        Socket app = socket.accept();
                        Socket far = new Socket(upstream.getHost(), upstream.getPort());
                        open.add(app);
                        open.add(far);
                        pipe(far.getInputStream(), app.getOutputStream(), null);
                        pipe(app.getInputStream(), far.getOutputStream(), slowRequest);
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
        }

        /** Hangs up every connection, so that no request of the app waits on one. */
        void close() throws IOException {
            socket.close();
            for (Socket each : open) {
                each.close();
            }
        }

        private void pipe(InputStream in, OutputStream out, String slowRequest) {
            new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // The match is tested on each chunk as it is read. Once the latch is
                        // released, await returns at once, so later matching chunks pass without
                        // delay.
                        if (slowRequest != null && new String(buffer, 0, n, "UTF-8").startsWith(slowRequest)) {
                            held = true;
                            release.await();
                        }
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                    // Closing the output when the input ends passes the hang-up on to the other
                    // side.
                    out.close();
                } catch (IOException | InterruptedException closed) {
                    // one side hung up
                }
            }).start();
        }
    }
}
