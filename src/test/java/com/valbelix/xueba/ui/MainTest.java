/*
 * Drives MainActivity, the tab host, under Robolectric with native graphics against a local test
 * server. setUp logs out, so each test starts signed out and the ones that need an account log in
 * first. Helpers open Main with a given intent, tap tab buttons and read the fragment in the tab
 * container, find feed items by their FeedItem type, and tap areas inside their rows. The tests
 * cover tab switching and the Explore new-dot, the home header and feed, login prompts for a
 * signed-out user, a deep link, how often the rating prompt appears, and the Me tab's night mode,
 * entries and logout.
 */
package com.valbelix.xueba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.AppStatus;
import com.valbelix.xueba.entity.FeedItem;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.login.LoginActivity;
import com.valbelix.xueba.ui.monitor.MonitorActivity;
import com.valbelix.xueba.ui.photo.AddPhotoActivity;
import com.valbelix.xueba.ui.photo.PhotoDetailActivity;
import com.valbelix.xueba.ui.qa.AnswerListActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.ui.study.StudyActivity;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.ui.profile.MyFavorActivity;
import com.valbelix.xueba.ui.profile.MyProfileActivity;
import com.valbelix.xueba.ui.profile.MyPublishActivity;
import com.valbelix.xueba.ui.profile.MyStyleActivity;
import com.valbelix.xueba.ui.profile.RankActivity;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.util.UrlRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
    private Application context;
    private String server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
        // Every test starts signed out; the signed-out login-prompt test relies on this, and the
        // others log in themselves.
        AccountManager.getInstance(context).logout();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** Main as the splash and the guide open it. */
    private MainActivity openMain(Intent intent) {
        // setup() takes the activity through create, start and resume; idling afterwards runs the
        // main-thread work already posted, so tab content exists when the test reads it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        // The fragment in the tab container is the tab currently shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.real_tabcontent);
    }

    private static Fragment tap(MainActivity main, int tab) {
        // Idles after the click so the tab switch is committed before shown reads the container.
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main);
    }

    @Test
    public void eachTabOpensAndOpeningTheExploreTabClearsItsNewDot() {
        TestServer.login(context, "weibo", "9001");
        // Started with extra_data_msg 3, the home tab shows and the Explore tab's new-dot is
        // visible; opening Explore turns the dot INVISIBLE.
        MainActivity main = openMain(new Intent(context, MainActivity.class).putExtra("extra_data_msg", 3));
        assertTrue(shown(main) instanceof FragmentTabHome);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_data_flag).getVisibility());

        assertTrue(tap(main, R.id.tab_data) instanceof FragmentTabExplore);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tab_data_flag).getVisibility());
        // Each remaining tab button shows its own fragment, ending back on home.
        assertTrue(tap(main, R.id.tab_circle) instanceof FragmentTabForum);
        assertTrue(tap(main, R.id.tab_dashboard) instanceof FragmentTabMessage);
        assertTrue(tap(main, R.id.tab_more) instanceof FragmentTabProfile);
        assertTrue(tap(main, R.id.tab_home) instanceof FragmentTabHome);
    }

    @Test
    public void theHomeHeaderShowsTheBannerOpensItsEntriesAndFiltersTheFeedByClass() {
        TestServer.login(context, "weibo", "9001");
        MainActivity main = openMain(new Intent(context, MainActivity.class));
        ListView feed = ((FragmentTabHome) shown(main)).listView;
        // The header is adapter position 0, built directly with getView, so its views can be read
        // and clicked without a layout pass; the banner text appearing marks that the header's
        // data has arrived.
        View header = feed.getAdapter().getView(0, null, feed);
        assertTrue(Screens.waitFor(() -> Screens.withText(header, "新学期加油") != null));

        // Each label is matched by text and the tap goes to its parent, which handles the click;
        // the label at index i must start the screen at index i.
        String[] entries = {"Essays", "Study", "Homework Q&A", "Materials", "Apps"};
        Class<?>[] screens = {WebViewActivity.class, StudyActivity.class, QuestionListActivity.class,
                FragmentContentActivity.class, AppsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            ((View) Screens.withText(header, entries[i]).getParent()).performClick();
            assertEquals(screens[i].getName(), Screens.next(main).getComponent().getClassName());
        }
        // The banner's press area starts MonitorActivity.
        header.findViewById(R.id.item_home_banner_press).performClick();
        assertEquals(MonitorActivity.class.getName(), Screens.next(main).getComponent().getClassName());

        ((View) Screens.withText(header, "Life").getParent()).performClick();
        // Choosing the Life class stores class id 2 and marks its label selected.
        assertEquals(2, PreferenceHelper.getInstance(context).getInt("selected_class_id", 0));
        assertTrue(Screens.withText(header, "Life").isSelected());
    }

    @Test
    public void afterTheFirstPageTheHomeFeedFooterOffersMoreInsteadOfSayingThereIsNoMore() {
        TestServer.login(context, "weibo", "9001");
        MainActivity main = openMain(new Intent(context, MainActivity.class));
        ListView feed = ((FragmentTabHome) shown(main)).listView;
        // The footer is the adapter's last position; its text view is read from a fresh view built
        // for that position.
        TextView footer = (TextView) feed.getAdapter().getView(feed.getAdapter().getCount() - 1, null, feed)
                .findViewById(R.id.item_load_more_text);
        // the footer's text is set when the first page has come
        assertTrue(Screens.waitFor(() -> footer.length() > 0));
        // More positions than header and footer views means at least one feed item has arrived.
        assertTrue(feed.getAdapter().getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount());
        // With items loaded, the footer offers loading more instead of saying the list has ended.
        assertEquals(context.getString(R.string.txt_loading_more), footer.getText().toString());
    }

    /** The feed's first item of the given type (111 post, 121 question, 131 photo), as the list holds it. */
    private static int position(ListView feed, int type) {
        // Scans adapter positions, headers included, so the index fits setSelection and the
        // getChildAt arithmetic in area; positions that hold no FeedItem are skipped.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            Object item = feed.getAdapter().getItem(i);
            if (item instanceof FeedItem && ((FeedItem) item).type == type) {
                return i;
            }
        }
        throw new AssertionError("no row of type " + type);
    }

    /** The area of that item's row, scrolled onto the 480x800 screen; the layout gave it a size. */
    private static View area(MainActivity main, ListView feed, int type, int area) {
        int at = position(feed, type);
        // setSelection scrolls to the item. After layout its row is the child at its position
        // minus the first visible position; for example, position 7 with first visible position 7
        // is child 0.
        feed.setSelection(at);
        Steps.layout(main);
        View view = feed.getChildAt(at - feed.getFirstVisiblePosition()).findViewById(area);
        // A non-zero size shows the layout placed the area, so a click lands on a real view.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        return view;
    }

    /** Taps the area as a user does; the screen it starts. */
    private static Intent tapIn(MainActivity main, ListView feed, int type, int area) {
        area(main, feed, type, area).performClick();
        return Screens.next(main);
    }

    @Test
    public void aPostAQuestionAndAPhotoInTheHomeFeedOpenTheirScreensAndTheirButtonsWork() throws Exception {
        // A question from user 9002 and a photo added through AddPhotoActivity with a 640x640
        // picture are created first; their ids are kept to check what the feed's taps open.
        long question = Steps.ask(context, "9002", "1", "2", "函数图像怎么画");
        Uri picture = Uri.fromFile(UiDriver.picture(context.getCacheDir(), "pen.jpg", 640, 640));
        AddPhotoActivity add = UiDriver.start(new Intent(context, AddPhotoActivity.class).putExtra("extra_photo_uri", picture.toString()));
        // The title's right button submits; once the screen is finishing, the screen it started
        // carries the new photo's id.
        add.findViewById(R.id.title_right).performClick();
        assertTrue(UiDriver.until(add::isFinishing));
        long photo = shadowOf(add).getNextStartedActivity().getLongExtra("photo_id", 0);
        TestServer.login(context, "weibo", "9001");
        MainActivity main = openMain(new Intent(context, MainActivity.class));
        ListView feed = ((FragmentTabHome) shown(main)).listView;
        // The feed must grow past five adapter positions before the typed items are searched.
        assertTrue(Screens.waitFor(() -> feed.getAdapter().getCount() > 5));

        // Types 111, 121 and 131 are the post, question and photo items; tapping each content area
        // opens its detail screen with that item's id.
        Intent post = tapIn(main, feed, 111, R.id.item_post_content_area);
        assertEquals(CommentListActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(((FeedItem) feed.getAdapter().getItem(position(feed, 111))).post.postId,
                post.getLongExtra("extra_post_id", 0));
        Intent asked = tapIn(main, feed, 121, R.id.item_phoqu_content_area);
        assertEquals(QuestionDetailActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(question, asked.getLongExtra("extra_question_id", 0));
        Intent posted = tapIn(main, feed, 131, R.id.item_phoqu_content_area);
        assertEquals(PhotoDetailActivity.class.getName(), posted.getComponent().getClassName());
        assertEquals(photo, posted.getLongExtra("photo_id", 0));

        // The question's bottom bar opens its answer list with the whole Question as a parcelable
        // extra.
        Intent answer = tapIn(main, feed, 121, R.id.ll_phoqu_bottom_click);
        assertEquals(AnswerListActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(question, ((Question) answer.getParcelableExtra("extra_question")).questionId);
        // The photo's bottom bar shows the liked text after a tap, and the server then lists
        // exactly one like for the photo.
        View like = area(main, feed, 131, R.id.ll_phoqu_bottom_click);
        like.performClick();
        assertTrue(Screens.waitFor(() -> Screens.withText(like, "已喜欢") != null));
        assertEquals(1, new PhotoApi(context).getLikes(String.valueOf(photo), null).getJson()
                .getJSONObject("data").getJSONArray("likes").length());
    }

    @Test
    public void messagesAndMeAskASignedOutUserToLogIn() {
        MainActivity main = openMain(new Intent(context, MainActivity.class).putExtra("extra_data_msg", 1));
        assertTrue(tap(main, R.id.tab_circle) instanceof FragmentTabForum);

        // Messages and Me keep the forum fragment shown and raise the login hint dialog instead;
        // its OK button starts LoginActivity.
        for (int tab : new int[] {R.id.tab_dashboard, R.id.tab_more}) {
            assertTrue(tap(main, tab) instanceof FragmentTabForum);
            Dialog hint = ShadowDialog.getLatestDialog();
            assertTrue(hint.isShowing());
            assertEquals(context.getString(R.string.login_hint),
                    ((TextView) hint.findViewById(R.id.dialog_text_content)).getText().toString());
            hint.findViewById(R.id.dialog_btn_ok).performClick();
            assertEquals(LoginActivity.class.getName(), Screens.next(main).getComponent().getClassName());
        }
    }

    @Test
    public void aLinkToTheChatListOpensTheMessagesTabOnIt() {
        TestServer.login(context, "weibo", "9001");
        // A chat-list deep link opens Main on the Messages tab with its pager on page 2.
        MainActivity main = openMain(UrlRouter.buildRouteIntent(context, "valbelix://app.example/chat/list"));
        Fragment tab = shown(main);
        assertTrue(tab instanceof FragmentTabMessage);
        ViewPager pages = (ViewPager) tab.getView().findViewById(R.id.viewpager);
        assertEquals(2, pages.getCurrentItem());

        // With app status 6 the same link opens no tab: Main starts SplashActivity and finishes.
        AppStatus.setStatus(context, 6);
        main = openMain(UrlRouter.buildRouteIntent(context, "valbelix://app.example/chat/list"));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Counts shown dialogs holding the rating question. getShownDialogs keeps dialogs from earlier
     * starts, so the count is cumulative over the test.
     */
    private static int ratingPrompts() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (Screens.withText(dialog.getWindow().getDecorView(), "喜欢我要当学霸吗？") != null) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void theFifthStartAsksForARatingOnce() {
        // Four starts, each followed by a second of looper time for delayed work, raise no prompt;
        // the fifth raises one and the sixth adds none.
        for (int start = 1; start <= 4; start++) {
            openMain(new Intent(context, MainActivity.class));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(0, ratingPrompts());
        openMain(new Intent(context, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ratingPrompts());
        openMain(new Intent(context, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ratingPrompts());
    }

    @Test
    public void theMeTabSwitchesNightModeOpensTheUsersOwnScreensAndSettingsLogsOut() {
        TestServer.login(context, "weibo", "9001");
        MainActivity main = openMain(new Intent(context, MainActivity.class));
        Fragment me = tap(main, R.id.tab_more);
        assertEquals("语文圈主", ((TextView) me.getView().findViewById(R.id.profile_name)).getText().toString());
        View page = me.getView().findViewById(R.id.root);
        // Turning night mode on and then off flips ThemeManager each time and repaints the page
        // background, so the two colours differ.
        me.getView().findViewById(R.id.profile_night_mode_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ThemeManager.getInstance(context).isNightMode());
        int night = ((ColorDrawable) page.getBackground()).getColor();
        me.getView().findViewById(R.id.profile_night_mode_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ThemeManager.getInstance(context).isNightMode());
        assertNotEquals(night, ((ColorDrawable) page.getBackground()).getColor());

        int[] entries = {R.id.profile_user, R.id.profile_favor, R.id.profile_publish, R.id.profile_style,
                R.id.profile_rank, R.id.profile_setting};
        Class<?>[] screens = {MyProfileActivity.class, MyFavorActivity.class, MyPublishActivity.class,
                MyStyleActivity.class, RankActivity.class, SettingActivity.class};
        Activity screen = null;
        // Each entry starts its own screen. Every screen is built from its intent, and only the
        // last one, SettingActivity, is kept for the logout step.
        for (int i = 0; i < entries.length; i++) {
            me.getView().findViewById(entries[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Logout asks for confirmation; confirming starts LoginActivity and leaves no valid
        // session.
        Screens.withText(screen.getWindow().getDecorView(), context.getString(R.string.setting_logout)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.next(screen).getComponent().getClassName());
        assertFalse(AccountManager.getInstance(context).isSessionValid());
    }
}
