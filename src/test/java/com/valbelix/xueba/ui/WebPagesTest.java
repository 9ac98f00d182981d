/*
 * Checks the web pages that screens open against the HTML the test server returns. Each test signs
 * in through TestServer, drives a screen until it starts a web screen or loads its web view, then
 * downloads the same address itself and asserts on the markup. opened turns the next started
 * intent into page text, and loaded does the same with the web view's last loaded URL; both go
 * through fetch. tapLink finds an anchor in that HTML and hands it to the screen's WebViewClient,
 * and Steps.follow then moves on to whatever screen the link started. setUp starts a server for
 * each test and tearDown stops the same handle.
 */
package com.valbelix.xueba.ui;

import static com.valbelix.xueba.Steps.follow;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.until;
import static com.valbelix.xueba.Steps.webView;
import static com.valbelix.xueba.Steps.withOnClick;
import static com.valbelix.xueba.ui.UiDriver.clickRow;
import static com.valbelix.xueba.ui.UiDriver.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.loader.PostPayload;
import com.valbelix.xueba.ui.circle.AddPostActivity;
import com.valbelix.xueba.ui.circle.CustomCircleActivity;
import com.valbelix.xueba.ui.circle.ForumActivity;
import com.valbelix.xueba.ui.circle.ForumRankActivity;
import com.valbelix.xueba.ui.profile.CheckinActivity;
import com.valbelix.xueba.ui.profile.HelpActivity;
import com.valbelix.xueba.ui.profile.HintBackgroundActivity;
import com.valbelix.xueba.ui.profile.RankActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.ui.qa.QuizActivity;
import com.valbelix.xueba.ui.tools.MakeMoneyActivity;
import com.valbelix.xueba.view.HomeHeadMenu;
import com.valbelix.xueba.view.RecommendUserView;
import com.valbelix.xueba.view.TabTitleView;
import com.valbelix.xueba.view.TitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The replacement server's web pages, as the screens that show them load them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest {
    /**
     * Robolectric's application, set before each test; every screen, API object and intent in the
     * tests is built against it.
     */
    private Application app;
    /**
     * Handle returned by TestServer.start, kept only so tearDown can pass it back to
     * TestServer.stop.
     */
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** The page at the address, as the web view gets it (with the header the screen sends). */
    private static String fetch(String url, String authorization) throws IOException {
        // Plain URLConnection read, done outside the web view so the test can read the body the
        // web view would receive.
        URLConnection connection = new URL(url).openConnection();
        // Null means no header; the one-argument fetch passes null, and only the DuibaActivity
        // check sends the Authorization value the web view loaded with.
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // The whole body is read and decoded as UTF-8, which the Chinese page texts need;
        // try-with-resources closes the stream even when the read fails.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String fetch(String url) throws IOException {
        return fetch(url, null);
    }

    /** The page of the web screen the screen started last. */
    private static String opened(Activity from) throws IOException {
        // Takes the next started intent off the shadow's queue, so each call consumes one start.
        // Web screens carry the address under "url" or "extra_url", and "extra_url" is read only
        // when "url" is absent; a screen that started nothing gives null here and the test stops
        // with an exception.
        Intent next = shadowOf(from).getNextStartedActivity();
        return fetch(next.hasExtra("url") ? next.getStringExtra("url") : next.getStringExtra("extra_url"));
    }

    /** The page the screen's web view loads. */
    private static String loaded(Activity screen) throws IOException {
        // Runs the looper first so the load the screen posted has reached the web view before its
        // last loaded URL is read.
        idle();
        return fetch(shadowOf(webView(screen)).getLastLoadedUrl());
    }

    private static String link(String page, String label) {
        // Finds the first anchor whose text is exactly the label: for <a href="x">VIP会员 3个月</a>
        // and that label, group 1 is x. The label is quoted so its characters match literally, and
        // a miss fails with the whole page as the message.
        Matcher m = Pattern.compile("href=\"([^\"]+)\">" + Pattern.quote(label) + "<").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** Taps the link in the screen's web view, as the web view hands it to the screen. */
    private static void tapLink(Activity screen, String page, String label) {
        WebView web = webView(screen);
        // Calls the client the screen installed, as the web view does when a link is followed. The
        // assertion requires true, meaning the screen handles the address itself instead of
        // letting the web view load it, and idle then lets the screen it started, or the reload it
        // asked for, run.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, label)));
        idle();
    }

    private static void tap(View view) {
        // Climbs from the label to the nearest ancestor with a click listener, because the text
        // view itself is often not the clickable view; if no ancestor has one, the climb ends in
        // an exception.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private <T extends Activity> T screen(Class<T> type) {
        // Explicit intent for the type, run through create, start and resume.
        return Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
    }

    private MainActivity main() {
        // Built with its default intent; idle lets the start-up requests settle before a test
        // clicks tabs or reads rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void theRankTabsRankFriendsAndEveryoneByExpAndTheTypedListsByAdoptedAnswersAndElitePosts() throws Exception {
        // Steps.ask posts a question as 9001. Then 7001 answers it and follows user 10002, and
        // 9001 adopts the answer, so the adopted-answer list below already has one entry when the
        // screen opens.
        long question = Steps.ask(app, "9001", "1", "2", "三角形的内角和是多少？");
        TestServer.login(app, "weibo", "7001");
        // The answer's group_id is read from data.discussion in the server's JSON reply;
        // adoptAnswer needs this id, not the question id.
        String group = new QuestionApi(app).addDiscussion(new PostPayload(String.valueOf(question), null, "180度", null, null, null))
                .asJSONObject().getJSONObject("data").getJSONObject("discussion").getString("group_id");
        new UserApi(app).followUser("10002");
        TestServer.login(app, "weibo", "9001");
        new QuestionApi(app).adoptAnswer(group);
        // Back to 7001 so every rank page below is fetched for that account.
        TestServer.login(app, "weibo", "7001");

        MainActivity main = main();
        main.findViewById(R.id.tab_more).performClick();
        idle();
        main.findViewById(R.id.profile_rank).performClick();
        RankActivity rank = Steps.start(main, RankActivity.class);
        // The first tab's page is expected to hold exactly two entries and the second tab's page
        // four, each a name followed by its experience, highest first.
        assertTrue(loaded(rank).contains("<ol><li>数学圈主 260</li><li>学霸10004 10</li></ol>"));
        TabTitleView tabs = (TabTitleView) rank.findViewById(R.id.title);
        tabs.tabText2.performClick();
        assertTrue(loaded(rank).contains("<ol><li>数学圈主 260</li><li>语文圈主 120</li><li>生活圈主 40</li><li>学霸10004 10</li></ol>"));
        // The title's right icon starts a separate web screen with the ranking help page, read
        // through opened instead of loaded.
        tabs.rightIcon.performClick();
        assertTrue(opened(rank).contains("<h1>排行榜说明</h1>"));

        // Each typed list is a separate RankActivity started with the "pointer" extra, and each is
        // expected to hold one entry with a count of 1.
        for (String[] typed : new String[][] {{"adopt", "学霸10004 1"}, {"elite_post", "数学圈主 1"}}) {
            RankActivity list = Robolectric.buildActivity(RankActivity.class,
                    new Intent(app, RankActivity.class).putExtra("pointer", typed[0])).setup().get();
            assertTrue(loaded(list).contains("<ol><li>" + typed[1] + "</li></ol>"));
        }
    }

    @Test
    public void anEmojiGroupBoughtWithPointsFromItsMallPageIsOwnedAndItsFacesShowInThePanel() throws Exception {
        TestServer.login(app, "weibo", "9001");
        main(); // fetches the emoji groups
        // The wait ends once the emoji group list fetched by the main screen has been stored under
        // the preference key vip_emotion_1.
        until(() -> PreferenceHelper.getInstance(app).getString("vip_emotion_1", null) != null);
        idle();
        // Only forumId is set; it is all AddPostActivity gets in its extra_forum extra here.
        Forum forum = new Forum();
        forum.forumId = 1;
        AddPostActivity post = Robolectric.buildActivity(AddPostActivity.class,
                new Intent(app, AddPostActivity.class).putExtra("extra_forum", forum)).setup().get();
        ((RecyclerView) post.findViewById(R.id.emotion_view_recyclerview)).getChildAt(1).performClick();
        // Clicking the buy button of the emoji tab picked just before starts the mall web screen,
        // which follow then builds from the post screen's next started intent.
        post.findViewById(R.id.tv_vipemotion_buy).performClick();
        WebNativeLikeActivity shop = (WebNativeLikeActivity) follow(post);
        String page = loaded(shop);
        assertTrue(page, page.contains("<h1>学霸君</h1><p>[学霸1][学霸2][学霸3][学霸4]</p>"));

        // Following the group's link from the mall page starts AlipayActivity for that group.
        tapLink(shop, page, "学霸君");
        AlipayActivity buy = (AlipayActivity) follow(shop);
        Button pay = (Button) buy.findViewById(R.id.Alipay_Button);
        // The pay button reads 立即购买 only once the product has loaded, so the 300学币 price is
        // checked after this wait.
        until(() -> "立即购买".contentEquals(pay.getText()));
        assertEquals("300学币", ((TextView) buy.findViewById(R.id.product_price)).getText().toString());
        pay.performClick();
        // Confirms the dialog the pay click shows, which completes the purchase in points.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        until(buy::isFinishing);
        // Once the payment screen finishes, the mall web view has been reloaded exactly once, and
        // the reloaded page marks the group as owned.
        assertEquals(1, shadowOf(webView(shop)).getReloadInvocations());
        assertTrue(loaded(shop).contains("<li>学霸君 已拥有</li>"));
        // The post screen shows the group's faces grid once it learns of the purchase.
        until(() -> post.findViewById(R.id.gv_vipemotion).getVisibility() == View.VISIBLE);

        // The panel's other buy entry opens the full mall list, which must show the owned group
        // next to one still on sale for 500学币.
        post.findViewById(R.id.emotion_view_buy).performClick();
        String all = loaded(follow(post));
        assertTrue(all, all.contains("<li>学霸君 已拥有</li>") && all.contains(">考试季</a> 500学币"));
    }

    @Test
    public void theMallFromExploreSellsVipTermsAndItsExchangeLinkOpensTheStandInPointsMall() throws Exception {
        TestServer.login(app, "weibo", "9001");
        MainActivity main = main();
        main.findViewById(R.id.tab_data).performClick();
        // The explore tab's rows arrive from the server, so the test waits until the mall entry is
        // drawn before clicking its row.
        until(() -> findText(main, "学霸商城") != null);
        clickRow(findText(main, "学霸商城"));
        WebNativeLikeActivity mall = (WebNativeLikeActivity) follow(main);
        String page = loaded(mall);
        // The balance shown is the 1000 the server holds for the signed-in account.
        assertTrue(page, page.contains("<p>我的学币：1000</p>") && page.contains(">学霸君</a> 300学币"));

        // VIP terms go through AlipayActivity as well; picking the rl_ali option shows the price
        // in yuan, 15.0元 for the three-month term.
        tapLink(mall, page, "VIP会员 3个月");
        AlipayActivity vip = (AlipayActivity) follow(mall);
        assertEquals("VIP会员 3个月", ((TextView) vip.findViewById(R.id.product_name)).getText().toString());
        vip.findViewById(R.id.rl_ali).performClick();
        assertEquals("15.0元", ((TextView) vip.findViewById(R.id.product_price)).getText().toString());

        tapLink(mall, page, "学币兑换礼品");
        // created only: on resume the page is told it came back, which loads a script
        DuibaActivity duiba = Robolectric.buildActivity(DuibaActivity.class,
                shadowOf(mall).getNextStartedActivity()).create().get();
        // The download sends the Authorization header the web view last loaded with, so the server
        // answers for the same account the screen does.
        WebView web = webView(duiba);
        String standIn = fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(standIn, standIn.contains("<p>语文圈主的学币：1000</p>"));
    }

    @Test
    public void theHelpPagesOpenFromTheirScreens() throws Exception {
        TestServer.login(app, "weibo", "9001");
        // HomeHeadMenu is found by type under the main screen, and its context is that activity,
        // so the started intent is read from there.
        HomeHeadMenu head = Steps.find(main().getWindow().getDecorView(), HomeHeadMenu.class);
        head.findViewById(R.id.linear_home_more).performClick();
        assertTrue(opened((Activity) head.getContext()).contains("<h1>作文库</h1>"));
        HintBackgroundActivity style = screen(HintBackgroundActivity.class);
        style.findViewById(R.id.item_mybg_examples).performClick();
        assertTrue(opened(style).contains("<h1>个性化示例</h1>"));
        HelpActivity help = screen(HelpActivity.class);
        withOnClick(help, "monitor").performClick();
        assertTrue(opened(help).contains("<h1>全天监督</h1>"));
        // Started with extra_type 3 and laid out by Steps.layout before the materials item is
        // clicked.
        FragmentContentActivity data = Robolectric.buildActivity(FragmentContentActivity.class,
                new Intent(app, FragmentContentActivity.class).putExtra("extra_type", 3)).setup().get();
        Steps.layout(data);
        data.findViewById(R.id.item_ziliao).performClick();
        assertTrue(opened(data).contains("<h1>资料说明</h1>"));

        CustomCircleActivity circles = screen(CustomCircleActivity.class);
        ((TitleView) circles.findViewById(R.id.title)).rightText.performClick();
        assertTrue(opened(circles).contains("<h1>申请新圈子</h1>"));
        ForumActivity info = Robolectric.buildActivity(ForumActivity.class,
                new Intent(app, ForumActivity.class).putExtra("extra_forum_id", 1)).setup().get();
        // The forum screen shows 申请圈主 only after the forum loads; tap then climbs to its clickable
        // parent.
        until(() -> findText(info, "申请圈主") != null);
        tap(findText(info, "申请圈主"));
        assertTrue(opened(info).contains("<h1>申请圈主</h1>"));
        Forum forum = new Forum();
        forum.forumId = 1;
        // ForumRankActivity gets a forum object in which only the id is set.
        ForumRankActivity circleRank = Robolectric.buildActivity(ForumRankActivity.class,
                new Intent(app, ForumRankActivity.class).putExtra("extra_forum", forum)).setup().get();
        ((TitleView) circleRank.findViewById(R.id.title)).rightButton.performClick();
        assertTrue(opened(circleRank).contains("<h1>达人榜说明</h1>"));
    }

    @Test
    public void theVipEliteEarningExpAndQuizPagesShowWhatTheServerHolds() throws Exception {
        // The question posted here is what the quiz page links to at the end.
        Steps.ask(app, "9001", "1", "2", "三角形的内角和是多少？");
        MainActivity main = main();
        // The head view's pull-area item starts the VIP page, which must report no membership and
        // offer a one-month term for 600学币.
        Steps.find(main.getWindow().getDecorView(), HomeHeadMenu.class).headView
                .findViewById(R.id.activity_pull_relativelayout1).performClick();
        String vip = opened(main);
        assertTrue(vip, vip.contains("<p>你还不是VIP会员</p>") && vip.contains(">VIP会员 1个月</a> 600学币"));
        // A RecommendUserView is made on the main activity just for its refresh button, whose
        // click starts the elite page from that activity.
        new RecommendUserView(main).findViewById(R.id.item_recommend_user_refresh).performClick();
        assertTrue(opened(main).contains("<h1>学霸达人</h1><ol><li>数学圈主 1</li></ol>"));

        MakeMoneyActivity money = screen(MakeMoneyActivity.class);
        money.findViewById(R.id.title_right).performClick();
        assertTrue(opened(money).contains("<li>安装单词本 +20学币</li><li>安装口算练习 +10学币</li>"));
        CheckinActivity checkin = screen(CheckinActivity.class);
        // The help entry is the view whose onClick names "shuoming"; the page lists experience
        // rules and levels.
        withOnClick(checkin, "shuoming").performClick();
        String exp = opened(checkin);
        assertTrue(exp, exp.contains("<li>回答被采纳 +10</li>") && exp.contains("<li>Lv2 10经验</li>"));

        QuizActivity quiz = screen(QuizActivity.class);
        // The quiz page's link to the question is handed to the quiz screen's client, which must
        // start QuestionDetailActivity.
        tapLink(quiz, loaded(quiz), "三角形的内角和是多少？");
        assertTrue(follow(quiz) instanceof QuestionDetailActivity);
    }

    @Test
    public void theQaCircleIsRecommendedOnTheCirclesTabAndOpensTheQaFeed() {
        TestServer.login(app, "weibo", "7001");
        MainActivity main = main();
        main.findViewById(R.id.tab_circle).performClick();
        // Lays the screen out on every poll so the circle list creates its rows, letting the text
        // be found once the data arrives.
        until(() -> {
            Steps.layout(main);
            return findText(main, "作业问答") != null;
        });
        clickRow(main.getWindow().getDecorView(), "作业问答");
        // the Q&A feed's guide arrow restarts its animation for ever: frames run only as time passes
        ShadowChoreographer.setPaused(true);
        Activity qa = follow(main);
        assertTrue(qa instanceof QuestionListActivity);
        // The expected text has the guide line directly followed by the circle's title line.
        assertTrue(Steps.texts(qa.getWindow().getDecorView()).contains("不会的题拍下来，大家帮你解答\n作业问答\n"));
    }
}
