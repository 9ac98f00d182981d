/*
 * Runs a publish-then-like flow end to end against the local test server, under two accounts. The
 * first account publishes a generated picture through AddPhotoActivity and keeps the detail intent
 * that publishing starts. The second account opens that intent and checks the served image against
 * the width and height stored on the photo. It then likes the photo and reopens the detail to find
 * its own uid among the likers. The server is started before each test and stopped after it with
 * the address that start returned.
 */
package com.valbelix.xueba.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.photo.PhotoLike;
import com.valbelix.xueba.request.loader.ApiResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoLikeTasksTest {
    private Context context;
    /**
     * Address returned by TestServer.start; image URLs are expected to begin with it, and it is
     * handed back to stop in tearDown.
     */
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

    /** The photo's detail page as the intent opens it, once its detail has loaded. */
    private PhotoDetailView open(Intent detail) {
        PhotoDetailActivity screen = Robolectric.buildActivity(PhotoDetailActivity.class, detail).setup().get();
        // The first child of the pager is taken as the detail page, so this relies on the opened
        // photo sitting at index 0.
        PhotoDetailView page = (PhotoDetailView) ((ViewPager) screen.findViewById(R.id.viewpager)).getChildAt(0);
        // The photo and its likers arrive after setup, so the page is only returned once both are
        // non-null; the assert fails if the wait gives up.
        assertTrue(TestServer.until(() -> page.model.photo != null && page.model.likers != null));
        return page;
    }

    @Test
    public void aPhotoTheUserLikesShowsTheUserAmongItsLikers() throws Exception {
        TestServer.login(context, "weibo", "7001");
        File picture = new File(context.getCacheDir(), "sunset.jpg");
        // Writes a 480x640 JPEG; a new TYPE_INT_RGB image has all pixels zero, so the picture is
        // plain black.
        ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Intent pick = new Intent(context, AddPhotoActivity.class)
                .putExtra("extra_photo_uri", Uri.fromFile(picture).toString());
        AddPhotoActivity add = Robolectric.buildActivity(AddPhotoActivity.class, pick).setup().get();
        add.descriptionInput.setText("晚霞");
        add.publish();
        // The publish task must complete before the detail intent it starts can be read from the
        // shadow.
        TestServer.finish(add.publishTask);
        Intent detail = shadowOf(add).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());

        // Liking happens as a second account, and the uid is read only after that login so it is
        // the liker's.
        TestServer.login(context, "weibo", "7002");
        String likerUid = AccountManager.getInstance(context).getUser().uid;
        PhotoDetailView page = open(detail);
        // Before the like, the page shows no liker icon at all.
        assertEquals(null, page.findViewById(R.id.item_comment_user_icon));
        // the picture went up through ImageUploadTask; the server serves it at the photo's URL
        Image image = page.model.photo.image;
        assertTrue(image.url, image.url.startsWith(server + "/files/photo/"));
        Bitmap served;
        try (InputStream in = new URL(image.url).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        assertEquals(image.width, served.getWidth());
        assertEquals(image.height, served.getHeight());

        page.findViewById(R.id.item_comment_bottom_like_layout).performClick();
        TestServer.finish(page.likeTask);
        // The like task's ApiResult must carry type 0 for the test to go on.
        assertEquals(0, ((ApiResult) page.likeTask.get()).type);

        // A fresh page is opened so the liker list comes from a new load, not from the page that
        // sent the like.
        PhotoDetailView reopened = open(detail);
        assertTrue(TestServer.until(() -> reopened.findViewById(R.id.item_comment_user_icon) != null));
        // The icon's tag holds the PhotoLike it was built from, which is how the liker's uid is
        // reached.
        PhotoLike liker = (PhotoLike) reopened.findViewById(R.id.item_comment_user_icon).getTag();
        assertEquals(likerUid, liker.user.uid);
    }
}
