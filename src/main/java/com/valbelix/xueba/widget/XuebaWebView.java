/*
 * Wraps WebView with fixed settings, cookie sync and its own clients, and passes page events to
 * one optional PageLoadListener. Link clicks go through PageViewClient, which lets http(s) pages
 * load in place, sends tel links to the dialer, opens the feedback screen for one custom URL and
 * does not load anything else. lastUrl is shared by goBackOrFinish and the client: it holds the
 * page left by the last back step, so a later request for that same URL triggers another back
 * step. Downloads, image long-presses and lifecycle calls are also handled here, and most platform
 * exceptions are silently ignored.
 */
package com.valbelix.xueba.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.config.AccountManager;
import com.umeng.fb.FeedbackAgent;

import java.util.Locale;

public class XuebaWebView extends WebView implements
		MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener,
		DownloadListener {
	protected Logger logger = ToastHelper.getLogger(getClass());

	private PageLoadListener loadListener;

	private String lastUrl;

	public XuebaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public XuebaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XuebaWebView(Context context) {
		super(context);
		init(context);
	}

	@SuppressWarnings("deprecation")
	protected void init(Context context) {
		setWebSetting(context);
	}

	public void setWebSetting(Context context) {
		WebSettings mWebSettings = getSettings();
		// The cache mode is chosen once, from the network state at setup, and is not changed if
		// connectivity changes later.
		if (NetworkUtils.isNetworkAvailable(context)) {
			mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 默认的缓存使用模式,一般适用于有网络环境的情况
		} else {
			mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 加载本地数据,应用程序缓存数据在本地，即使过期也要加载
		}
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSavePassword(false);
		mWebSettings.setSupportZoom(true);
		mWebSettings.setBuiltInZoomControls(true);
		mWebSettings.setPluginState(WebSettings.PluginState.ON);
		mWebSettings.setDomStorageEnabled(true);
		// 支持Viewport meta属性
		mWebSettings.setUseWideViewPort(true);
		// 该方法设置WebView是否使用预览模式加载页面
		mWebSettings.setLoadWithOverviewMode(true);
		// 设置启用或禁止使用WebView访问文件数据，默认值为true。
		mWebSettings.setAllowFileAccess(false);

		// 同步cookie
		AccountManager.syncCookie(context, this);

		// setDisplayZoomControls exists only from API 11, so older releases skip it and keep
		// showing the built-in zoom controls.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				mWebSettings.setDisplayZoomControls(false);
			} catch (Exception e) {
			}
		}

		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Both clients are inner classes, so they read this view's loadListener and lastUrl.
		setWebViewClient(new PageViewClient());
		setWebChromeClient(new TitleChromeClient());
		setDownloadListener(this);
	}

	/**
	 * WebView.onResume and onPause exist only from API 11, so on older releases these overrides do
	 * nothing.
	 */
	public void onResume() {
		if (Build.VERSION.SDK_INT > 10) {
			try {
				super.onResume();
			} catch (Exception e) {
			}
		}
	}

	public void onPause() {
		if (Build.VERSION.SDK_INT > 10) {
			try {
				super.onPause();
			} catch (Exception e) {
			}
		}
	}

	public void destroyWebView() {
		try {
			// The view is detached from its parent before destroy(), so the layout no longer holds
			// a destroyed view. Any exception along the way is swallowed, and the GC request still
			// runs.
			ViewGroup mViewGroup = (ViewGroup) getParent();
			if (mViewGroup != null)
				mViewGroup.removeView(this);
			this.stopLoading();
			this.removeAllViews();
			this.destroy();
			freeMemory();
		} catch (Exception e) {
		}
		System.gc();
	}

	protected void openInBrowser(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// ACTION_VIEW lets another app handle the URL; failures such as having no matching app
			// are ignored.
			getContext().startActivity(intent);
		} catch (Exception e) {
		}
	}

	public String getCurrentUrl() {
		return copyBackForwardList().getCurrentItem().getUrl();
	}

	/**
	 * Each back step first records the URL being left. With no history and an Activity context the
	 * screen is closed; with any other context nothing happens.
	 */
	public void goBackOrFinish() {
		if (this.canGoBack()) {
			lastUrl = getCurrentUrl();
			this.goBack();
		} else {
			Context context = getContext();
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	}

	public void setOnLoadListener(PageLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only image hits, plain or inside a link, get a menu. For these hits getExtra holds the
		// image URL, which travels in the item's intent to onMenuItemClick.
		WebView webView = (WebView) v;
		HitTestResult hr = webView.getHitTestResult();

		if (null != hr) {
			int type = hr.getType();
			if (type == HitTestResult.UNKNOWN_TYPE) {
				return;
			}
			if ((type == HitTestResult.IMAGE_TYPE)
					|| (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
				menu.setHeaderTitle("图片");
				MenuItem saveImage = menu.add(0, 1, 0, "保存到手机");
				Logger.info("XuebaWebView", hr.getExtra());
				Intent intent = new Intent();
				intent.putExtra("extra", hr.getExtra());
				saveImage.setIntent(intent);
				saveImage.setOnMenuItemClickListener(this);
			}
		}

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Item id 1 is the "save to phone" entry added in onCreateContextMenu; it shows a toast
		// and logs the image URL. Returning true consumes every item.
		switch (item.getItemId()) {
		case 1:
			ToastHelper.showToast(getContext(), "保存图片");
			Logger.debug("XuebaWebView", item.getIntent().getStringExtra("extra"));
			break;
		}
		return true;
	}

	public interface PageLoadListener {
		public void onPageStarted2(String url);

		public void onPageFinished2(String url);

		public void onReceivedTitle2(String title);
	}

	private class PageViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// This stays true for other schemes, which tells the WebView not to load them itself.
			boolean isLoaded = true;
			logger.log("========shouldOverrideUrlLoading=========" + url);
			if (url != null) {
				// A request for the URL left by the last back step is not loaded. Instead another
				// back step runs, or the Activity finishes.
				if (url.equals(lastUrl)) {
					goBackOrFinish();
				} else {
					String lowerUrl = url.toLowerCase(Locale.getDefault());
					// Any URL starting with http, in any case, resets lastUrl and defers to the
					// default handling, which lets the WebView load the page itself.
					if (url.toLowerCase(Locale.getDefault()).startsWith("http")) {
						lastUrl = null;
						isLoaded = super.shouldOverrideUrlLoading(view, url);
					} else if (url.toLowerCase(Locale.getDefault()).startsWith(
							"tel")) {
						try {
							getContext().startActivity(
									new Intent(Intent.ACTION_DIAL, Uri
											.parse(url)));
						} catch (ActivityNotFoundException e) {
						}
					} else if ("valbelix://feedback".equals(lowerUrl)) {
						new FeedbackAgent(getContext()).startFeedbackActivity();
					}
				}
			} else {
				isLoaded = super.shouldOverrideUrlLoading(view, url);
			}
			return isLoaded;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The listener is called after the base class with the same url, even when url is
			// null.
			if (url != null)
				logger.log("======onPageStarted======" + url);
			if (loadListener != null)
				loadListener.onPageStarted2(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url != null)
				logger.log("======onPageFinished======" + url);
			if (loadListener != null)
				loadListener.onPageFinished2(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	private class TitleChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Page titles go to the same listener as the load events.
			super.onReceivedTitle(view, title);
			if (loadListener != null)
				loadListener.onReceivedTitle2(title);
		}
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// Every download is handed to another app through openInBrowser rather than fetched here.
		openInBrowser(url);
	}

}
