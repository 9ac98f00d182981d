/*
 * Loads the URL passed under "intent_url" in a WebView and closes at once if it is missing. Cache
 * mode follows network availability, and account cookies are synced before the first load.
 * UrlLoadClient opens each link in a new WebViewActivity, except the feedback scheme URL, which
 * starts the feedback screen. Downloads go to an external viewer, and TitleChromeClient fills the
 * title bar from the page when no title was passed in.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.view.TitleView;
import com.umeng.fb.FeedbackAgent;

public class WebViewInternalActivity extends BaseBrightnessActivity implements DownloadListener {

	protected LinearLayout rootLayout;
	protected TitleView titleView;
	protected WebView webView;
	protected String url;
	protected String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		url = getIntent().getStringExtra("intent_url");
		title = getIntent().getStringExtra("extra_title");
		
		// With no URL the activity finishes before any view is set, so webView stays null and
		// onDestroy skips its teardown.
		if (TextUtils.isEmpty(url)) {
			finish();
		} else {
			setContentView(R.layout.activity_web_internal);
			
			titleView = (TitleView) findViewById(R.id.title);
			rootLayout = (LinearLayout) findViewById(R.id.root);
			webView = (WebView) findViewById(R.id.webview);
			
			if (!TextUtils.isEmpty(title)) {
				titleView.setTitle(title);
			}
			
			WebSettings settings = webView.getSettings();
			// Offline, cached content is used even when stale.
			if (NetworkUtils.isNetworkAvailable(this)) {
				settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			settings.setJavaScriptEnabled(true);
			settings.setSavePassword(false);
			settings.setSupportZoom(false);
			settings.setBuiltInZoomControls(false);
			settings.setPluginState(WebSettings.PluginState.ON);
			settings.setAllowFileAccess(false);
			
			// Runs before loadUrl so the first request already carries the cookies.
			AccountManager.syncCookie(this, webView);
			
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			webView.setWebViewClient(new UrlLoadClient());
			webView.setWebChromeClient(new TitleChromeClient());
			webView.setDownloadListener(this);
			
			webView.loadUrl(url);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Null when onCreate finished early. The WebView is removed from its layout before it
			// is destroyed, and any error during teardown is ignored.
			if (webView != null) {
				rootLayout.removeAllViews();
				webView.stopLoading();
				webView.destroyDrawingCache(); 
				webView.removeAllViews();
	            webView.freeMemory(); 
	            webView.destroy();
	            webView = null;
			}
		} catch (Exception e) {}
		
		System.gc();
	}
	
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		openExternalUrl(url);
	}
	
	public void openExternalUrl(String url) {
		try {
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.setData(Uri.parse(url));
			// Errors here are ignored, such as when no installed app can handle the URL.
			startActivity(it);
		} catch (Exception e) {}
	}
	
	class UrlLoadClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only this exact URL opens feedback; every other URL goes to WebViewActivity with
			// favoriting turned off.
			if ("valbelix://feedback".equals(url)) {
				FeedbackAgent agent = new FeedbackAgent(WebViewInternalActivity.this);
				agent.startFeedbackActivity();
			} else {
				Intent intent = new Intent(WebViewInternalActivity.this, WebViewActivity.class);
				intent.putExtra("extra_url", url);
				intent.putExtra("extra_favor_enable", false);
				startActivity(intent);
			}
			
			// Returning true stops this WebView from loading the link itself, so it stays on its
			// first page.
			return true;
		}
	}
	
	class TitleChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// A title passed in the Intent takes priority; the page title is used only when none
			// was given, and a null one clears the bar.
			if (TextUtils.isEmpty(WebViewInternalActivity.this.title)) {
				if (title != null) {
					titleView.setTitle(title);
				} else {
					titleView.setTitle("");
				}
			}
			super.onReceivedTitle(view, title);
		}
	}

}
