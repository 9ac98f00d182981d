/*
 * Shows the URL from the "url" extra in a WebView with JavaScript on and file access and password
 * saving off. PageViewClient intercepts each navigation. A URL starting with the fixed
 * tauth.qq.com redirect prefix sets RESULT_OK and finishes the activity, and each URL, including
 * that one, is then loaded into the same view.
 */
package com.valbelix.xueba.ui.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.BaseActivity;
import com.valbelix.xueba.view.XuebaWebView;

@SuppressLint("SetJavaScriptEnabled")
public class QZoneWebActivity extends BaseActivity {
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		webView = (XuebaWebView) findViewById(R.id.webview);
		// The WebView configured below is this new instance, which replaces the inflated layout as
		// the content view.
		webView = new WebView(this);
        setContentView(webView);
		
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(false);
		
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new PageViewClient());
		webView.setWebChromeClient(new PageChromeClient());
		
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(url);
	}
	
	class PageChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}
	
	class PageViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.debug("==============shouldOverrideUrlLoading=============");
			logger.debug(url);
			if(url.startsWith("tencentYOUR_APP_ID://tauth.qq.com")) {
				Intent data = new Intent();
				QZoneWebActivity.this.setResult(RESULT_OK, data);
				QZoneWebActivity.this.finish();
			}
			view.loadUrl(url);
			return true;
		}
	}
}
