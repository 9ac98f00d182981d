/*
 * Shows a web page in a WebView and treats marker words in link URLs as navigation commands
 * between its own instances. Every instance pushes itself onto a static stack shared by all of
 * them, with the first opened page at index 0 as root. handleUrl reads links: "dbnewopen" opens a
 * child page for a result, "dbbackrefresh" returns a URL to the parent, "dbbackroot…" unwinds to
 * the root, and "dbback" closes the page. needsUrlReload and needsRefresh, set on other instances,
 * decide in onResume whether to reload the start URL, refresh, or call a page script.
 */
package com.valbelix.xueba.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class DuibaActivity extends BaseBrightnessActivity {
    /**
     * Shared by every instance and created lazily; index 0 is the oldest page still open, and
     * entries are removed in onDestroy and closeActivity.
     */
    private static Stack activityStack = null;
    /**
     * Worked out once from the first WebView's default agent and reused for every later page.
     */
    private static String userAgent = null;

    protected String url;
    private String title;
    /**
     * Used for each child page opened with dbnewopen; onActivityResult does not check it.
     */
    private int requestCode = 100;
    private TitleView titleView;
    private WebView webView;
    /**
     * Set on the root page by dbbackrootrefresh, so the root reloads its start URL the next time
     * it resumes.
     */
    protected boolean needsUrlReload = false;
    /**
     * Set on the other open pages when an autologin link is followed, so each reloads when it next
     * resumes.
     */
    protected boolean needsRefresh = false;

    protected boolean loginRequired = false;// 登陆才能访问

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        url = intent.getStringExtra("extra_url");
        title = intent.getStringExtra("extra_title");
        loginRequired = intent.getBooleanExtra("extra_login", false);

        // Without a URL there is nothing to show, so the page closes before it joins the stack.
        if (url == null) {
            finish();
            return;
        }

        if (!url.startsWith("http"))
            url = "http://" + url;

        if (activityStack == null) {
            activityStack = new Stack();
        }
        // Pushed before the layout is set, so the stack holds every instance that got past the URL
        // check.
        activityStack.push(this);

        setContentView(R.layout.activity_duiba);
        titleView = (TitleView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.webview);

        titleView.setOnLeftClickListener(new DuibaClickListener(this));

        if (!TextUtils.isEmpty(title))
            titleView.setTitle(title);

        // WebView配置
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setSupportZoom(true);
        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setSupportMultipleWindows(true);
        // 数据显示层次风格
        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheEnabled(true);
        webSettings.setAppCacheEnabled(true);

        // 打开数据缓存
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 获取标题
        webView.setWebChromeClient(new TitleChromeClient());
        // 打开url
        webView.setWebViewClient(new UrlClient());
        // 使用用户自定义的USER_AGENT
        if (userAgent == null) {
            // The suffix is appended with no separator, straight after the default agent string.
            userAgent = webView.getSettings().getUserAgentString()
                    + "Duiba/1.0.3";
        }
        webView.getSettings().setUserAgentString(userAgent);

        // 加载url
        if (loginRequired
                && AccountManager.getInstance(this).isSessionValid()) {
            // The account key is sent as an Authorization header only when the page needs login
            // and the session is valid; otherwise the URL loads without it.
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders
                    .put("Authorization", AccountManager.getInstance(this)
                            .getAccountKey());
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that closed through dbbackrefresh returns its URL here, which replaces this
        // page's URL and overrides a pending reload.
        if (resultCode == Activity.RESULT_OK) {
            String dburl = data.getStringExtra("extra_url");
            if (!TextUtils.isEmpty(dburl)) {
                url = dburl;
                webView.loadUrl(url);
                needsUrlReload = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The branches are checked in order: a pending root reload, then a pending refresh,
        // otherwise a call to onDBNewOpenBack if the page defines it.
        if (needsUrlReload) {
            url = getIntent().getStringExtra("extra_url");
            webView.loadUrl(url);
            needsUrlReload = false;
        } else if (needsRefresh) {
            webView.reload();
            needsRefresh = false;
        } else {
            webView.loadUrl("javascript:if(window.onDBNewOpenBack){onDBNewOpenBack()}");
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps destroyed pages out of the shared stack even when they finish in a way other than
        // closeActivity.
        if (activityStack != null) {
            activityStack.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the page instead of going back in the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class UrlClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

    /**
     * 获取页面title
     */
    private class TitleChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String viewTitle) {
            // A title passed in the intent wins; the page's own title is shown only when none was
            // passed.
            if (titleView != null && TextUtils.isEmpty(title)) {
                titleView.setTitle(viewTitle);
            }
            super.onReceivedTitle(view, viewTitle);
        }
    }

    /**
     * 特定url的处理规则
     */
    protected boolean handleUrl(WebView view, String url) {
        boolean handle = false;
        // A link to this page's own URL loads in place.
        if (this.url.equals(url)) {
            view.loadUrl(url);
            handle = true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Order matters because the markers contain one another: "dbbackrootrefresh" also
            // contains "dbbackroot" and "dbback", and "dbbackrefresh" contains "dbback", so the
            // longer markers are tested first.
            if (url.contains("dbnewopen")) {
                // 开新窗口
                Intent newOpen = new Intent(this, DuibaActivity.class);
                // The marker is replaced with "none" in the child's URL, so the child does not act
                // on it again.
                newOpen.putExtra("extra_url",
                        url.replace("dbnewopen", "none"));
                startActivityForResult(newOpen, requestCode);
            } else if (url.contains("dbbackrefresh")) {
                // 刷新页面，关闭
                Intent backRefresh = new Intent();
                backRefresh.putExtra("extra_url",
                        url.replace("dbbackrefresh", "none"));
                setResult(Activity.RESULT_OK, backRefresh);
                closeActivity(this);
            } else if (url.contains("dbbackrootrefresh")) {
                // 返回根页面并刷新
                if (activityStack.size() == 1) {
                    // 当前已经是根页面，则关闭页面
                    closeActivity(this);
                } else {
                    ((DuibaActivity) activityStack.get(0)).needsUrlReload = true;
                    // The root stays open and reloads its start URL in onResume once the pages
                    // above it have finished.
                    finishAboveRoot();
                }
            } else if (url.contains("dbbackroot")) {
                // 返回根页面
                if (activityStack.size() == 1) {
                    // When this page is the root there is nothing to unwind to, so it just closes.
                    closeActivity(this);
                } else {
                    finishAboveRoot();
                }
            } else if (url.contains("dbback")) {
                // 返回上一页面
                closeActivity(this);
            } else if (url.endsWith(".apk") || url.contains(".apk?")) {
                // 开启浏览器
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Links ending in ".apk" or containing ".apk?" are opened by another app through
                // ACTION_VIEW instead of in the WebView.
                handle = true;
            } else {
                // After an autologin link, every other open page refreshes when it next resumes.
                if (url.contains("autologin") && activityStack.size() > 0) {
                    markOthersForRefresh();
                }
                view.loadUrl(url);
            }
            // Every http or https link counts as handled; a link with another scheme returns
            // false, so the WebView loads it itself.
            handle = true;
        }
        return handle;
    }

    public void finishAboveRoot() {
        // Pops count−1 entries from the top; with 3 pages open, 2 are popped and finished, leaving
        // only the root.
        int count = activityStack.size();
        for (int i = 0; i < count - 1; i++) {
            DuibaActivity activity = (DuibaActivity) activityStack.pop();
            activity.finish();
        }
    }

    public void closeActivity(Activity activity) {
        if (activity != null) {
            // Removed from the stack first, so stack-size checks made later do not count a page
            // that is closing.
            activityStack.remove(activity);
            activity.finish();
        }
    }

    public void markOthersForRefresh() {
        // Marks every entry except this one, whether it lies above or below in the stack.
        int count = activityStack.size();
        for (int i = 0; i < count; i++) {
            if (activityStack.get(i) != this)
                ((DuibaActivity) activityStack.get(i)).needsRefresh = true;
        }
    }
}
