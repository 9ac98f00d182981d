/*
 * Tests for the circle directory, which is grouped by class, and for the circle search, both
 * reached from the circles tab. Each test runs against a fresh test server with user 7001 logged
 * in. A circle is joined or quit by tapping the image in its row, which switches between
 * ic_circle_add and ic_circle_delete. The tab's group 0 shows the circles joined so far.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The circle directory (by class) and the circle search, reached from the circles tab. */
@RunWith(RobolectricTestRunner.class)
public class CircleDirectoryTest {
    private Context context;
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Both tests expect this user to start with no joined circles; the first test asserts an
        // empty group 0 before doing anything.
        TestServer.login(context, "weibo", "7001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void aCircleJoinedInTheDirectoryIsListedUnderMyCirclesUntilItIsQuit() {
        CircleTab tab = CircleTab.open(context);
        assertTrue(tab.group(0).isEmpty());
        CustomCircleActivity directory = tab.openDirectory();
        ListView classes = directory.categoryList;
        ListView circles = directory.circleList;
        // The classes load after the screen opens, so the test waits for the row "生活" before
        // tapping it.
        Steps.until(() -> CircleTab.rowWith(classes, R.id.item_circle_class, "生活") >= 0);

        Steps.click(classes, CircleTab.rowWith(classes, R.id.item_circle_class, "生活"));
        assertEquals(0, CircleTab.rowWith(circles, R.id.item_circle_name, "校园生活"));
        // ic_circle_add marks a circle not yet joined; tapping it joins, and the wait is on the
        // icon turning into ic_circle_delete.
        assertEquals(R.drawable.ic_circle_add, CircleTab.image(circles, 0, R.id.imageview));
        CircleTab.clickInRow(circles, 0, R.id.imageview);
        Steps.until(() -> CircleTab.image(circles, 0, R.id.imageview) == R.drawable.ic_circle_delete);
        assertEquals("[校园生活]", tab.group(0).toString());

        CircleTab.clickInRow(circles, 0, R.id.imageview);
        Steps.until(() -> CircleTab.image(circles, 0, R.id.imageview) == R.drawable.ic_circle_add);
        assertTrue(tab.group(0).isEmpty());
    }

    @Test
    public void aSearchListsTheMatchingCirclesWhichJoinAndOpenFromThere() {
        CircleTab tab = CircleTab.open(context);
        CustomCircleActivity directory = tab.openDirectory();
        ((EditText) directory.findViewById(R.id.edittext)).setText("  ");
        directory.findViewById(R.id.btn_ok).performClick();
        assertEquals(null, org.robolectric.Shadows.shadowOf(directory).getNextStartedActivity());

        ((EditText) directory.findViewById(R.id.edittext)).setText("单词");
        directory.findViewById(R.id.btn_ok).performClick();
        SearchForumActivity search = Steps.start(directory, SearchForumActivity.class);
        ListView found = (ListView) search.findViewById(R.id.listview);
        Steps.until(() -> found.getAdapter() != null);
        // The only match shows the circle name "单词、语法与口语" and then its class "英语"; joining it adds
        // "英语" to group 0.
        assertEquals("单词、语法与口语\n英语\n", Steps.texts(found.getAdapter().getView(0, null, found)));
        assertEquals(1, found.getAdapter().getCount());

        CircleTab.clickInRow(found, 0, R.id.imageview);
        Steps.until(() -> CircleTab.image(found, 0, R.id.imageview) == R.drawable.ic_circle_delete);
        assertEquals("[英语]", tab.group(0).toString());
        // Tapping the row body, rather than its image, opens the circle's post list.
        Steps.click(found, 0);
        PostListActivity circle = Steps.start(search, PostListActivity.class);
        assertEquals("英语", ((android.widget.TextView) circle.findViewById(R.id.item_circle_name)).getText().toString());
        assertFalse(circle.isFinishing());
    }
}
