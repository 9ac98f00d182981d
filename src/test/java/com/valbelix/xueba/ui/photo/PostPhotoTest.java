/*
 * Posts a tagged photo through the real screens as the logged-in account 9001, starting from the
 * photo wall's camera button and a gallery pick. The test then checks that the photo comes first
 * in the newest feed, in the poster's album and in the new tag's feed. Activities are started and
 * results are delivered by hand through UiDriver and Robolectric shadows. The feed helper waits
 * for each feed screen's fragment and its first load before any item is read.
 */
package com.valbelix.xueba.ui.photo;

import static com.valbelix.xueba.ui.UiDriver.chooseDialogItem;
import static com.valbelix.xueba.ui.UiDriver.clickText;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static com.valbelix.xueba.ui.UiDriver.lastToast;
import static com.valbelix.xueba.ui.UiDriver.next;
import static com.valbelix.xueba.ui.UiDriver.start;
import static com.valbelix.xueba.ui.UiDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.ui.UiDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPhotoTest {
    private Context context;
    /**
     * Address of the test server, used only to stop it in tearDown.
     */
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Every test here runs as the same logged-in account.
        TestServer.login(context, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** The feed fragment a feed screen hosts, once it has loaded from the server. */
    static FragmentPhotoFeed feed(FragmentActivity screen, int id) {
        // The fragment is attached after the screen starts, so its presence is awaited before the
        // cast.
        assertTrue(until(() -> screen.getSupportFragmentManager().findFragmentById(id) != null));
        FragmentPhotoFeed feed = (FragmentPhotoFeed) screen.getSupportFragmentManager().findFragmentById(id);
        // Waits for a non-empty adapter and for any pull refresh to end, so item 0 reflects the
        // completed load rather than a partial list.
        assertTrue(until(() -> feed.adapter != null && feed.adapter.getCount() > 0 && !feed.pullListView.isRefreshing()));
        return feed;
    }

    @Test
    public void aPhotoPostedWithATagComesFirstInTheNewFeedAndInThatTagsFeed() throws Exception {
        // the photo wall, as the explore tab opens it; its camera button picks from the gallery
        PhotoFeedListActivity wall = start(new Intent(context, PhotoFeedListActivity.class));
        // The wall's content fragment is awaited the same way as in the feed helper before it is
        // cast.
        assertTrue(until(() -> wall.getSupportFragmentManager().findFragmentById(R.id.content) != null));
        FragmentPhoto photos = (FragmentPhoto) wall.getSupportFragmentManager().findFragmentById(R.id.content);
        photos.rootView.findViewById(R.id.title_right).performClick();
        // Dialog item 1 is the choice that leads to the gallery; the next assertion checks that
        // the started intent is ACTION_PICK.
        chooseDialogItem(1);
        Intent pick = UiDriver.nextForResult(wall);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = UiDriver.picture(context.getCacheDir(), "desk.jpg", 900, 1200);
        // Handing the picked file's URI back as the result is what makes the wall start
        // AddPhotoActivity.
        shadowOf(wall).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AddPhotoActivity add = next(wall);

        ((EditText) add.findViewById(R.id.item_post_input_title)).setText("今天的书桌");
        clickText(add, context.getString(R.string.title_photo_tag));
        Intent pickTag = UiDriver.nextForResult(add);
        SelectTagActivity tags = start(pickTag);
        // An existing tag appearing shows that the tag list has loaded; a new tag name is then
        // typed instead of choosing one. The screen's texts are the failure message.
        assertTrue(UiDriver.texts(tags), until(() -> findText(tags, "学习桌") != null));
        ((EditText) tags.findViewById(R.id.edittext)).setText("期末冲刺");
        tags.findViewById(R.id.btn_ok).performClick();
        assertTrue(tags.isFinishing());
        // The tag screen's result code and intent are passed to AddPhotoActivity by hand, which
        // then shows the chosen tag.
        shadowOf(add).receiveResult(pickTag, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        assertEquals("期末冲刺", ((android.widget.TextView) add.findViewById(R.id.item_photo_tag)).getText().toString());

        add.findViewById(R.id.title_right).performClick();
        // If publishing never finishes, the latest toast becomes the failure message.
        assertTrue(String.valueOf(lastToast()), until(add::isFinishing));
        PhotoDetailActivity detail = next(add);
        // The detail page counts as loaded once its "喜欢" text is shown.
        assertTrue(UiDriver.texts(detail), until(() -> findText(detail, "喜欢") != null));

        // back on the wall: "newest" lists it first, and the wall has a row for its tag
        wall.finish();
        PhotoFeedListActivity again = start(new Intent(context, PhotoFeedListActivity.class));
        assertTrue(until(() -> findText(again, "#期末冲刺") != null));
        clickText(again, "最新照片");
        PhotoFeedNewActivity newest = next(again);
        // Item 0 of the newest feed must be the photo just posted, matched by its description.
        FeedPhoto first = (FeedPhoto) feed(newest, R.id.real_tabcontent).adapter.getItem(0);
        assertEquals("今天的书桌", first.description);

        // and in the poster's album, as the profile's photo row opens it
        PhotoFeedUserActivity album = start(new Intent(context, PhotoFeedUserActivity.class)
                .putExtra("extra_user", AccountManager.getInstance(context).getUser()));
        // The album is opened with the stored user as its extra, and its first item must have the
        // same id.
        assertEquals(first.id, ((FeedPhoto) feed(album, R.id.content).adapter.getItem(0)).id);

        // the tag row's arrow opens the tag's feed
        View row = (View) findText(again, "#期末冲刺").getParent();
        row.performClick();
        PhotoFeedTagActivity tagFeed = next(again);
        FeedPhoto tagged = (FeedPhoto) feed(tagFeed, R.id.content).adapter.getItem(0);
        assertEquals(first.id, tagged.id);
    }
}
