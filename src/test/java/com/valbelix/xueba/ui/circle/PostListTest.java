/*
 * Tests a circle's post-list screen as the circles tab opens it, against the test server: listing,
 * joining, signing in, the header's info, ranking and elite links, and the night-mode offer. open
 * waits for the screen's refresh task, so each test starts from a loaded list. Two tests change
 * global state: the default time zone and the theme's night mode. setUp saves the zone and
 * tearDown restores both, so later tests see the usual clock and the light theme.
 */
package com.valbelix.xueba.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.ui.user.UserDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

/** A circle's post list as the circles tab opens it: posts, join, daily sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostListTest {
    private Context context;
    private String server;

    private TimeZone zone;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Saved so that tearDown can undo what hourNow changes.
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        ThemeManager.getInstance(context).setNightMode(false);
        TestServer.stop(server);
    }

    /**
     * Reads the TextView with the id under root; the id must name a TextView in that tree, or the
     * cast or the lookup fails.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the circle from the tab and waits for its posts. */
    static PostListActivity open(CircleTab tab, String name) {
        PostListActivity circle = (PostListActivity) tab.openCircle(name);
        // refreshTask is null until the screen starts loading, so both checks are needed before
        // the wait can end.
        Steps.until(() -> circle.refreshTask != null && !circle.refreshTask.isRunning());
        Steps.idle();
        return circle;
    }

    @Test
    public void aCircleOpenedFromTheTabListsItsPinnedPostFirstAndJoinsAndSignsIn() {
        TestServer.login(context, "weibo", "7001");
        CircleTab tab = CircleTab.open(context);
        PostListActivity circle = open(tab, "语文");
        ListView list = circle.listView;
        String posts = Steps.texts(list);
        // The pinned post must appear in the joined texts before the ordinary one.
        assertTrue(posts, posts.indexOf("周记写什么") >= 0 && posts.indexOf("周记写什么") < posts.indexOf("背古诗的好办法"));
        assertEquals("圈主：语文圈主", text(circle.headerView, R.id.item_circle_content));
        assertEquals(View.VISIBLE, circle.followIconView.getVisibility());

        // Before joining, sign-in is refused with a toast. Joining hides the follow icon and puts
        // the circle into the tab's first group.
        circle.signInLayout.performClick();
        assertEquals("加入圈子后才能签到哦~", ShadowToast.getTextOfLatestToast());
        circle.followIconView.performClick();
        Steps.until(() -> circle.followIconView.getVisibility() == View.INVISIBLE);
        // group re-reads the tab's adapter, so the same tab object shows the join without being
        // reopened.
        assertEquals("[语文]", tab.group(0).toString());

        circle.signInLayout.performClick();
        Steps.until(() -> "已签到".equals(text(circle.headerView, R.id.item_post_head_signin_text)));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());

        // List position header count plus 1 is the pinned post, which opens here.
        Steps.click(list, list.getHeaderViewsCount() + 1);
        CommentListActivity thread = Steps.start(circle, CommentListActivity.class);
        assertEquals("周记写什么", thread.post.title);
    }

    @Test
    public void theHeaderOpensTheCircleInfoWithFreshCountsAndItsAdmins() {
        TestServer.login(context, "weibo", "7001");
        PostListActivity circle = open(CircleTab.open(context), "语文");
        // Joining first raises the member count to 2, which the info screen's wait relies on.
        circle.followIconView.performClick();
        Steps.until(() -> circle.followIconView.getVisibility() == View.INVISIBLE);

        circle.headerView.findViewById(R.id.item_post_head).performClick();
        ForumActivity info = Steps.start(circle, ForumActivity.class);
        Steps.until(() -> "2".equals(text(info.getWindow().getDecorView(), R.id.item_circle_user)));
        assertEquals("2", text(info.getWindow().getDecorView(), R.id.item_circle_post));
        assertEquals("读书、写作与古诗词", text(info.getWindow().getDecorView(), R.id.item_circle_content));
        // The admin list ends with an entry for applying for the role; its first child opens the
        // admin's user screen.
        assertEquals("语文圈主\n申请圈主\n", Steps.texts(info.adminContainer));
        info.adminContainer.getChildAt(0).performClick();
        assertEquals(UserDetailActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRankingShowsTheCirclesMostActiveMembers() throws Exception {
        TestServer.login(context, "weibo", "7001");
        PostListActivity circle = open(CircleTab.open(context), "语文");
        circle.headerView.findViewById(R.id.item_post_head_daren_layout).performClick();
        ForumRankActivity rank = Steps.start(circle, ForumRankActivity.class);
        String url = shadowOf(rank.webView).getLastLoadedUrl();
        // The ranking is a web page the test server serves for forum_id 1.
        assertTrue(url, url.startsWith(server + "/forum/ranklist?forum_id=1"));
        Steps.pageLoaded(rank.webView);
        assertEquals(View.GONE, rank.progressBar.getVisibility());
        // the page the web view shows
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // The test fetches the same URL directly to check the ranked list in the page body.
            String page = new String(in.readAllBytes(), "UTF-8");
            assertTrue(page, page.contains("<li>生活圈主 2</li><li>数学圈主 1</li></ol>"));
        }
    }

    @Test
    public void theElitePostsListOnlyTheCirclesElitePosts() {
        TestServer.login(context, "weibo", "7001");
        PostListActivity circle = open(CircleTab.open(context), "语文");
        circle.headerView.findViewById(R.id.item_post_head_elite_layout).performClick();
        CommonPostListActivity elite = Steps.start(circle, CommonPostListActivity.class);
        // The elite screen loads asynchronously. The wait ends once the expected elite post shows;
        // then the title and the absence of the non-elite post are checked.
        Steps.until(() -> Steps.texts(elite.getWindow().getDecorView()).contains("背古诗的好办法"));
        String shown = Steps.texts(elite.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("精华区\n"));
        assertTrue(shown, !shown.contains("周记写什么"));
    }

    /**
     * The header's sign-in label is the screen's only record of today's sign-in.
     */
    static boolean signed(PostListActivity circle) {
        return "已签到".equals(text(circle.headerView, R.id.item_post_head_signin_text));
    }

    @Test
    public void aMemberSignsInOnceADay() {
        TestServer.login(context, "weibo", "9001");
        CircleTab tab = CircleTab.open(context);
        PostListActivity first = open(tab, "语文");
        // Two screens of the same circle are open before anyone signs in, and only the second one
        // signs in.
        PostListActivity second = open(tab, "语文");
        assertFalse(signed(second));
        second.signInLayout.performClick();
        Steps.until(() -> signed(second));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());

        // the screen opened before still offers it; the server refuses a second one that day
        first.signInLayout.performClick();
        Steps.until(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        // The older screen's header stays unsigned after the refusal, while a newly opened screen
        // shows the sign-in.
        assertFalse(signed(first));
        assertTrue(signed(open(tab, "语文")));
    }

    /** Sets the default time zone to one where it is now the given hour. */
    private static void hourNow(int hour) {
        // Worked example: for hour 23 at 10:00 UTC, 23 - 10 + 12 = 25, floorMod 24 gives 1, and
        // minus 12 gives -11. UTC-11 is then at 23:00.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Keeps the offset within -12..11 whole hours; minutes are left as they are.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(offset)));
    }

    @Test
    public void onlyAtNightTheCircleOffersNightModeWhichDarkensItsScreen() {
        TestServer.login(context, "weibo", "7001");
        CircleTab tab = CircleTab.open(context);
        // At 15:00 the option view is not in the layout at all.
        hourNow(15);
        assertEquals(null, open(tab, "语文").findViewById(R.id.nightmode_option_root));

        hourNow(23);
        PostListActivity circle = open(tab, "语文");
        // At 23:00 the option shows. Tapping it turns night mode on, hides the option, darkens the
        // list background and shows a hint.
        circle.findViewById(R.id.nightmode_option_root).performClick();
        Steps.idle();
        assertTrue(ThemeManager.getInstance(context).isNightMode());
        assertEquals(View.GONE, circle.findViewById(R.id.nightmode_option_root).getVisibility());
        assertEquals(context.getResources().getColor(R.color.night_page_bg),
                ((ColorDrawable) circle.findViewById(R.id.listview).getBackground()).getColor());
        assertEquals(View.VISIBLE, circle.findViewById(R.id.nightmode_hint_root).getVisibility());
        // The hint hides itself after three seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, circle.findViewById(R.id.nightmode_hint_root).getVisibility());
        // asked once only
        assertEquals(null, open(tab, "语文").findViewById(R.id.nightmode_option_root));
    }
}
