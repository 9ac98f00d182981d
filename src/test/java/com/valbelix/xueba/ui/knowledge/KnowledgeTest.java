/*
 * Tests the knowledge material screens against the test server, signed in as 9001 with external
 * storage made to read as mounted. It covers the category tree from the home header down to the
 * article lists, downloading an article once and then reading it from storage, unpacking zip
 * articles, links, favourites kept in step with the server, and sharing a page. openArticleList
 * walks the tree from the data screen by indexes, so the tests name categories only in their
 * trailing comments. Screens started by the tested code are often built by hand from the recorded
 * intent, and started services run only when runStartedServices is called.
 */
package com.valbelix.xueba.ui.knowledge;

import static com.valbelix.xueba.Steps.click;
import static com.valbelix.xueba.Steps.find;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.layout;
import static com.valbelix.xueba.Steps.pageLoaded;
import static com.valbelix.xueba.Steps.row;
import static com.valbelix.xueba.Steps.runStartedServices;
import static com.valbelix.xueba.Steps.start;
import static com.valbelix.xueba.Steps.text;
import static com.valbelix.xueba.Steps.until;
import static com.valbelix.xueba.Steps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.ui.FragmentContentActivity;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.view.DataItemView;
import com.valbelix.xueba.view.HomeHeadMenu;
import com.valbelix.xueba.view.TitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        // Storage is made to read as mounted before signing in, so every test starts with it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.login(app, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
        // Clears the app's shared singletons so that the state they hold does not carry into the
        // next test.
        AppSingletons.reset();
    }

    @Test
    public void homeHeaderOpensMaterialCategoriesSubCategoriesAndArticles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The material entry sits in the home header menu, which is found by its type among the
        // main screen's views.
        find(main.getWindow().getDecorView(), HomeHeadMenu.class).findViewById(R.id.linear_home_todo).performClick();
        FragmentContentActivity data = start(main, FragmentContentActivity.class);
        ListView list = (ListView) data.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() == 4); // 语文, 数学, 英语 and the footer

        // Row 2 is the third category, 英语, and its grid holds its sub-categories.
        DataItemView english = row(list, 2, DataItemView.class);
        assertEquals("英语", ((TextView) english.findViewById(R.id.title_right)).getText().toString());
        click(find(english, GridView.class), 0); // 语法 has sub-categories of its own
        CategoryActivity grammar = start(data, CategoryActivity.class);
        ListView subs = (ListView) grammar.findViewById(R.id.listview);
        until(() -> subs.getAdapter().getCount() == 2);
        assertEquals("时态", text(subs, 0));
        assertEquals("从句", text(subs, 1));

        click(subs, 0);
        ArticleListActivity articles = start(grammar, ArticleListActivity.class);
        ListView rows = (ListView) articles.findViewById(R.id.listview);
        // A single page of articles gives the navigation text 1/1.
        until(() -> rows.getAdapter().getCount() == 1);
        assertEquals("一般现在时", text(rows, 0));
        assertEquals("1/1", ((TextView) articles.findViewById(R.id.data_text_pages_navigation)).getText().toString());
    }

    @Test
    public void articleIsDownloadedOnceThenReadFromStorageWithoutTheServer() throws Exception {
        ArticleListActivity list = openArticleList(0, 0); // 语文 / 古诗词
        ListView rows = (ListView) list.findViewById(R.id.listview);
        assertEquals("静夜思", text(rows, 0));
        click(rows, 0);
        // on a mobile network the first article asks once before it downloads
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        // The started ArticleActivity is built by hand from the recorded intent, which the test
        // reuses later.
        Intent open = shadowOf(list).getNextStartedActivity();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
        until(() -> shadowOf(webView(article)).getLastLoadedUrl() != null);
        String page = shadowOf(webView(article)).getLastLoadedUrl();
        // The page is a local file named after the article id, which shows that the article was
        // downloaded and saved.
        assertTrue(page, page.startsWith("file://") && page.endsWith("/article/1/1.html"));
        assertTrue(read(page).contains("床前明月光"));

        // With the server stopped, the second tap still starts an ArticleActivity. Rebuilding from
        // the first intent loads the same local page, with no load task.
        TestServer.stop(server);
        click(rows, 1);
        assertEquals(ArticleActivity.class.getName(), shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
        ArticleActivity again = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
        assertEquals(page, shadowOf(webView(again)).getLastLoadedUrl());
        assertNull(again.loadTask);
    }

    @Test
    public void zipArticleIsUnpackedAndItsPageOpened() throws Exception {
        ArticleListActivity list = openArticleList(2, 0, 1); // 英语 / 语法 / 从句
        click((ListView) list.findViewById(R.id.listview), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        ArticleActivity article = start(list, ArticleActivity.class);
        until(() -> shadowOf(webView(article)).getLastLoadedUrl() != null);
        String page = shadowOf(webView(article)).getLastLoadedUrl();
        // The zip article opens at index.html in its own folder, with its other files unpacked
        // beside it and the zip itself removed.
        assertTrue(page, page.endsWith("/article/6/index.html"));
        assertTrue(read(page).contains("定语从句"));
        File folder = new File(page.substring("file://".length())).getParentFile();
        assertTrue(new File(folder, "style.css").isFile());
        assertFalse(new File(folder, "6.zip").exists());
    }

    @Test
    public void aLinkInAnArticleOpensInItsOwnScreenAndTheArticleStays() {
        ArticleListActivity list = openArticleList(2, 0, 1); // 英语 / 语法 / 从句
        click((ListView) list.findViewById(R.id.listview), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        ArticleActivity article = start(list, ArticleActivity.class);
        until(() -> shadowOf(webView(article)).getLastLoadedUrl() != null);
        String link = server + "/page/qa_rules";
        // Returning true means the article's web view does not load the link itself; the link is
        // passed to a new WebViewActivity in its url extra.
        assertTrue(shadowOf(webView(article)).getWebViewClient().shouldOverrideUrlLoading(webView(article), link));
        Intent opened = shadowOf(article).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("url"));
    }

    @Test
    public void favouriteIsListedUnderKnowledgeAndLongPressRemovesItOnTheServerToo() {
        ArticleListActivity list = openArticleList(0, 0);
        click((ListView) list.findViewById(R.id.listview), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        ArticleActivity article = start(list, ArticleActivity.class);
        until(() -> shadowOf(webView(article)).getLastLoadedUrl() != null);
        // Entry 0 of the title bar's menu grid favours the article.
        article.titleView.rightButton.performClick();
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class), 0);
        assertTrue(article.favored);
        // The favour reaches the server through a started service. The wait polls the server until
        // it records an add.
        runStartedServices();
        until(() -> serverFavorites().contains("\"action\":\"add\""));

        // This is the same data screen that openArticleList builds; its title button leads to the
        // favourites list.
        FragmentContentActivity data = Robolectric.buildActivity(FragmentContentActivity.class,
                new Intent(app, FragmentContentActivity.class).putExtra("extra_type", 3)).setup().get();
        ((TitleView) data.findViewById(R.id.title)).rightButton.performClick();
        FavorDataActivity favours = start(data, FavorDataActivity.class);
        ListView rows = find(favours.getWindow().getDecorView(), ListView.class);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        TextView content = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_post_content);
        assertEquals("春晓", content.getText().toString());
        click(rows, 0);
        // Tapping a favourite opens the saved article by its url.
        assertEquals(article.url, shadowOf(favours).getNextStartedActivity().getStringExtra("extra_url"));

        // The list is laid out so the row exists as a child view for the long press.
        layout(favours);
        assertTrue(rows.getChildAt(0).performLongClick());
        // ... choose the row's only context-menu item, "取消收藏"
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = find(menu.getWindow().getDecorView(), ListView.class);
        click(items, 0);
        // Removing updates the list at once; the delete reaches the server only through the next
        // service run.
        until(() -> rows.getAdapter().getCount() == 0);
        runStartedServices();
        until(() -> serverFavorites().contains("\"action\":\"del\""));
    }

    @Test
    public void sharingAPageToWeiboOpensTheComposerAndPostingEarnsExp() {
        // The experience before sharing, kept to compare with the total after posting.
        int exp = AccountManager.getInstance(app).getUser().exp.expAll;
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", server + "/page/qa_rules")
                .putExtra("extra_share_enable", true);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        pageLoaded(webView(page));
        ((TitleView) page.findViewById(R.id.title)).rightButton.performClick();
        GridView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        assertEquals("新浪微博", text(menu, 0));
        click(menu, 0);
        idle(); // Weibo signs in first, then the composer opens
        ShareTextActivity composer = start(page, ShareTextActivity.class);
        EditText text = (EditText) composer.findViewById(R.id.edittext);
        // The composer starts with the share-from text already filled in.
        assertEquals(page.getString(R.string.qq_share_from), text.getText().toString());
        text.setText("推荐一个提问须知");
        ((TitleView) composer.findViewById(R.id.title)).rightButton.performClick();
        until(() -> composer.isFinishing());
        assertEquals(page.getString(R.string.qq_share_ok), ShadowToast.getTextOfLatestToast());
        // Posting the share raises the total experience by 5, which may arrive after the composer
        // closes.
        until(() -> AccountManager.getInstance(app).getUser().exp.expAll == exp + 5);
    }

    // ------------------------------------------------------------------ helpers

    private ArticleListActivity openArticleList(int top, int... path) {
        // top picks a row of the data screen (0 语文, 2 英语), path[0] picks the grid cell in that
        // row, and each further index picks one level of CategoryActivity. For example, (2, 0, 1)
        // taps 英语's cell 0, then sub-category 1, then opens the article list. path needs at least
        // one index.
        FragmentContentActivity data = Robolectric.buildActivity(FragmentContentActivity.class,
                new Intent(app, FragmentContentActivity.class).putExtra("extra_type", 3)).setup().get();
        ListView list = (ListView) data.findViewById(R.id.listview);
        // Four rows: three categories and the footer.
        until(() -> list.getAdapter().getCount() == 4);
        click(find(row(list, top, DataItemView.class), GridView.class), path[0]);
        Activity from = data;
        for (int i = 1; i < path.length; i++) {
            CategoryActivity level = start(from, CategoryActivity.class);
            ListView subs = (ListView) level.findViewById(R.id.listview);
            // Each level waits for its own rows before its tap.
            until(() -> subs.getAdapter().getCount() > 0);
            click(subs, path[i]);
            from = level;
        }
        ArticleListActivity articles = start(from, ArticleListActivity.class);
        ListView rows = (ListView) articles.findViewById(R.id.listview);
        until(() -> rows.getAdapter().getCount() > 0);
        return articles;
    }

    private String serverFavorites() {
        // Rethrows any failure as an AssertionError so the call fits inside a lambda, which cannot
        // throw checked exceptions.
        try {
            return new UserApi(app).pullFavorites("0").asJSONObject().getJSONObject("data")
                    .getJSONArray("favorites").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(String fileUrl) throws Exception {
        return new String(Files.readAllBytes(new File(fileUrl.substring("file://".length())).toPath()),
                StandardCharsets.UTF_8);
    }

}
