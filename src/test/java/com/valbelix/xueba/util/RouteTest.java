package com.valbelix.xueba.util;

import static com.valbelix.xueba.Steps.follow;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.texts;
import static com.valbelix.xueba.Steps.until;
import static com.valbelix.xueba.Steps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.webkit.WebView;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.request.loader.ImageUpload;
import com.valbelix.xueba.request.loader.ThreadPayload;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.login(app, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
        AppSingletons.reset();
    }

    /** The mall page, opened by its route, as the explore list's "学霸商城" entry opens it. */
    private WebNativeLikeActivity mall() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.routeUrl(home, "valbelix://app.example/mall", "发现");
        return (WebNativeLikeActivity) follow(home);
    }

    /** A link the user taps in the mall page. */
    private Activity tapLink(WebNativeLikeActivity page, String url) {
        WebView web = webView(page);
        // The client must return true, so the link is claimed by the app and never loaded inside
        // the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        idle();
        return follow(page);
    }

    @Test
    public void linksToAPostAQuestionAUserAndAPageOpenThoseScreensWithTheirIds() throws Exception {
        // The post and question are created through the APIs, so the links below carry ids the
        // server knows.
        String post = new ForumApi(app).addPost(new ThreadPayload("1", "路由里的帖子", "从链接打开", null, null, null, null))
                .asJSONObject().getJSONObject("data").getString("post_id");
        String question = new QuestionApi(app).addQuestion(new ImageUpload("1", "2", "链接里的问题", null, null, null))
                .asJSONObject().getJSONObject("data").getString("question_id");
        WebNativeLikeActivity page = mall();
        // The mall loads /mall with the login added by buildAuthUrl, and the whole URL must match
        // exactly.
        assertEquals(BaseApi.buildAuthUrl(app, "/mall"), shadowOf(webView(page)).getLastLoadedUrl());

        Activity postScreen = tapLink(page, "valbelix://app.example/forum/post?post_id=" + post);
        assertTrue(postScreen instanceof CommentListActivity);
        until(() -> texts(postScreen.getWindow().getDecorView()).contains("路由里的帖子"));

        Activity questionScreen = tapLink(page, "valbelix://app.example/qa/question?question_id=" + question);
        assertTrue(questionScreen instanceof QuestionDetailActivity);
        until(() -> texts(questionScreen.getWindow().getDecorView()).contains("链接里的问题"));

        Activity userScreen = tapLink(page, "valbelix://app.example/user/detail?uid=10002");
        assertTrue(userScreen instanceof UserDetailActivity);
        until(() -> texts(userScreen.getWindow().getDecorView()).contains("数学圈主"));

        // The inner URL and title are encoded as query values so that the inner URL's ":" and "/"
        // stay inside the url parameter. The loaded URL must equal the decoded server +
        // "/page/qa_rules".
        Activity browser = tapLink(page, "valbelix://app.example/browser?url="
                + Uri.encode(server + "/page/qa_rules") + "&title=" + Uri.encode("提问须知"));
        assertTrue(browser instanceof WebViewActivity);
        assertEquals(server + "/page/qa_rules", shadowOf(webView(browser)).getLastLoadedUrl());
        assertTrue(texts(browser.getWindow().getDecorView()).contains("提问须知"));
    }

    @Test
    public void routesNothingInTheAppOpensAreIgnored() {
        // With checkActivities(true), Robolectric throws on a startActivity that no manifest
        // activity resolves. A route to a missing screen therefore fails the test instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.routeUrl(home, "", null);
        UrlRouter.routeUrl(home, "valbelix://app.example/no/such/screen?id=1", null);
        UrlRouter.routeUrl(home, "unknownscheme://host.example/page", null);
        // A download route with only a name and no address.
        UrlRouter.routeUrl(home, "valbelix://app.example/download?name=" + Uri.encode("没有地址"), null);
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        // No service may start either, which covers the download route.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(!home.isFinishing());
    }
}
