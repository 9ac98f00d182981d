/*
 * Robolectric tests of the app's points and payment screens, run against a TestServer that is
 * started before and stopped after each test. tearDown also resets AppSingletons so one test's
 * account and cache state does not carry into the next. The tests cover the recommended-apps list,
 * the mall's balance, a Ping++ charge that comes back cancelled, points purchases, and the Duiba
 * page's Authorization header. points() and me() read the user's balance and record from the
 * server through UserApi, so purchases are checked on the server side as well as on the screens.
 */
package com.valbelix.xueba.ui;

import static com.valbelix.xueba.Steps.click;
import static com.valbelix.xueba.Steps.find;
import static com.valbelix.xueba.Steps.follow;
import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.texts;
import static com.valbelix.xueba.Steps.until;
import static com.valbelix.xueba.Steps.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pingplusplus.android.PaymentActivity;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.Steps;
import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.ui.tools.AppsActivity;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.view.HomeHeadMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    /**
     * The Robolectric application, passed to TestServer, UserApi and the preference and account
     * singletons.
     */
    private Application app;
    /**
     * The value TestServer.start returns. It is handed back to TestServer.stop and used as the URL
     * prefix that loaded pages are checked against.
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
        // Clears the app's singletons after the server stops, so the next test starts without this
        // test's login or caches.
        AppSingletons.reset();
    }

    /**
     * Reads data.point from the server's balance response, so a check sees what the server holds
     * and not what a screen last showed.
     */
    private int points() throws Exception {
        return new UserApi(app).getPoints().asJSONObject().getJSONObject("data").getInt("point");
    }

    /**
     * Reads data.user from the server's detail response. The VIP checks test only whether this
     * object has a vip key.
     */
    private JSONObject me() throws Exception {
        return new UserApi(app).getMyDetail(true, false).asJSONObject().getJSONObject("data").getJSONObject("user");
    }

    @Test
    public void recommendedAppsOpenFromTheHomeHeaderAndLeaveOutInstalledOnes() {
        TestServer.login(app, "weibo", "9001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Looks for the HomeHeadMenu anywhere in the main window and taps its apps entry. This
        // should start AppsActivity.
        find(main.getWindow().getDecorView(), HomeHeadMenu.class).findViewById(R.id.linear_home_app).performClick();
        AppsActivity apps = (AppsActivity) follow(main);
        ListView list = (ListView) apps.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() == 3); // two apps and the footer
        String shown = texts(list);
        assertTrue(shown, shown.contains("单词本") && shown.contains("口算练习") && shown.contains("+20"));
        // The recommendation response is also cached in preferences under cache_app_rec, and the
        // cache must include the mental-arithmetic package.
        assertTrue(PreferenceHelper.getInstance(app).getString("cache_app_rec", "").contains("org.example.mental"));

        // Registers the package as installed. Lists built after this should leave that app out.
        Steps.install("org.example.mental", "Mental");
        // The screen is built twice and only the second is checked. The expected two rows are the
        // one app left plus the footer.
        Robolectric.buildActivity(AppsActivity.class).setup().get();
        AppsActivity again = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ListView rows = (ListView) again.findViewById(R.id.listview);
        until(() -> rows.getAdapter().getCount() == 2);
        assertFalse(texts(rows).contains("口算练习"));
    }

    @Test
    public void theMallShowsThePointsBalanceAndRefreshesIt() {
        TestServer.login(app, "weibo", "9001");
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        apps.findViewById(R.id.title_txt_right_additional).performClick();
        WebNativeLikeActivity mall = (WebNativeLikeActivity) follow(apps);
        // The mall's web view must have loaded a URL under the test server's /mall path.
        assertTrue(shadowOf(webView(mall)).getLastLoadedUrl().startsWith(server + "/mall"));
        TextView points = (TextView) mall.findViewById(R.id.title_txt_right_additional);
        // Waits until the title's right-hand text shows the balance. It is the same 1000 that the
        // purchase test later spends from.
        until(() -> "1000学币".contentEquals(points.getText()));
    }

    @Test
    public void aVipBoughtThroughPingPlusPlusStaysUnpaidAndTheUserGetsNoVip() throws Exception {
        TestServer.login(app, "weibo", "9001");
        AlipayActivity buy = Robolectric.buildActivity(AlipayActivity.class, new Intent(app, AlipayActivity.class)).setup().get();
        ListView prices = (ListView) buy.findViewById(R.id.listview);
        // Waits until three price rows are in the list.
        until(() -> prices.getAdapter().getCount() == 3);
        click(prices, 0);
        // Lays the screen out so the Alipay row has a measured height, which shows the row is
        // visible before it is tapped.
        Steps.layout(buy);
        assertTrue(buy.findViewById(R.id.rl_ali).getHeight() > 0);
        buy.findViewById(R.id.rl_ali).performClick();
        // The first price shows as 6.0元. The charge below carries it as 600, since Ping++ amounts
        // are in hundredths: 6.0 × 100.
        assertTrue(texts(prices).contains("6.0元"));
        buy.findViewById(R.id.Alipay_Button).performClick();
        Intent[] started = new Intent[1];
        // Polls until the screen starts another activity. The condition stores each intent it
        // reads, so the one that ends the wait is kept.
        until(() -> (started[0] = shadowOf(buy).getNextStartedActivity()) != null);
        Intent pay = started[0];
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        JSONObject charge = new JSONObject(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        assertEquals(600, charge.getInt("amount"));

        // The Ping++ screen is built from the same intent, and whatever result it ends with here
        // is handed back to the buying screen's onActivityResult.
        PaymentActivity stand = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        shadowOf(buy).receiveResult(pay, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
        idle();
        // With a "cancel" result the buying screen stays open, and the server record still has no
        // vip key.
        assertFalse(buy.isFinishing());
        assertEquals("cancel", shadowOf(stand).getResultIntent().getStringExtra("pay_result"));
        assertFalse(me().has("vip"));
    }

    @Test
    public void pointsPurchasesNeedEnoughPointsOnThePhoneAndOnTheServer() throws Exception {
        // a new user has no points: the button sends them to earn some
        TestServer.login(app, "weibo", "7001");
        // A bare Activity that the deep links are routed from.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // A payment link for a product priced at 300 points. The product name is URL-encoded
        // because it is Chinese text.
        UrlRouter.routeUrl(page, "valbelix://app.example/payment?product_name=" + Uri.encode("学霸君")
                + "&product_type=12&product_id=1&product_point=300", "商城");
        AlipayActivity faces = (AlipayActivity) follow(page);
        Button pay = (Button) faces.findViewById(R.id.Alipay_Button);
        // The new user has no points, so once the balance loads the button asks the user to go and
        // earn some.
        until(() -> "学币不足 , 立即去赚".contentEquals(pay.getText()));
        assertEquals("300学币", ((TextView) faces.findViewById(R.id.product_price)).getText().toString());
        pay.performClick();
        // Tapping that button opens AppsActivity, where points are earned.
        assertEquals(AppsActivity.class.getName(), shadowOf(faces).getNextStartedActivity().getComponent().getClassName());

        // 1000 points buy one month (600) once; a second screen still showing 1000 is refused
        TestServer.login(app, "weibo", "9001");
        // The mall page opens first, so its reload after a purchase can be counted.
        UrlRouter.routeUrl(page, "valbelix://app.example/mall", "发现");
        WebNativeLikeActivity mall = (WebNativeLikeActivity) follow(page);
        // Both purchase screens load the balance of 1000 before either buys. The second one
        // therefore still looks affordable on the phone.
        AlipayActivity first = openVipWithPoints();
        AlipayActivity second = openVipWithPoints();
        // The first purchase of 600 succeeds. The screen finishes, a toast shows, the mall reloads
        // once, and the server balance drops from 1000 to 400 with a vip key added.
        confirmPurchase(first);
        until(() -> first.isFinishing());
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView(mall)).getReloadInvocations()); // the mall page shows the purchase
        assertEquals(400, points());
        assertTrue(me().has("vip"));

        // The second screen still shows 1000, but the server has only 400, so it refuses. The
        // toast reads 学币不足, the screen stays open and the balance stays at 400.
        confirmPurchase(second);
        until(() -> "学币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());
        assertEquals(400, points());
    }

    @Test
    public void theDuibaMallOpensWithTheSignedInUsersKey() {
        TestServer.login(app, "weibo", "9001");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.routeUrl(page, "valbelix://app.example/duiba", "发现");
        Intent intent = shadowOf(page).getNextStartedActivity();
        // created only: on resume the page is told it came back, which loads a script
        DuibaActivity duiba = Robolectric.buildActivity(DuibaActivity.class, intent).create().get();
        WebView web = webView(duiba);
        // The page loads from the test server's /v1/duiba/url path with a version query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server + "/v1/duiba/url?version="));
        // The Authorization header on the load must equal the signed-in account's key.
        assertEquals(AccountManager.getInstance(app).getAccountKey(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    /**
     * Opens a purchase screen and waits for three price rows plus a balance text that mentions
     * 1000, then picks the first price. The 立即购买 label shows that the points are enough.
     */
    private AlipayActivity openVipWithPoints() {
        AlipayActivity buy = Robolectric.buildActivity(AlipayActivity.class, new Intent(app, AlipayActivity.class)).setup().get();
        ListView prices = (ListView) buy.findViewById(R.id.listview);
        until(() -> prices.getAdapter().getCount() == 3 && ((TextView) buy.findViewById(R.id.tv_pay_xuebi))
                .getText().toString().contains("1000"));
        click(prices, 0);
        assertEquals("立即购买", ((Button) buy.findViewById(R.id.Alipay_Button)).getText().toString());
        return buy;
    }

    /**
     * Taps buy and then the OK button of the most recent dialog. The confirmation must be the last
     * dialog shown.
     */
    private static void confirmPurchase(AlipayActivity buy) {
        buy.findViewById(R.id.Alipay_Button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
    }
}
