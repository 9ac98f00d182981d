/*
 * A WebView with fixed settings that passes page events, link decisions, file pickers, downloads
 * and image long-presses to its host. Page start, page finish, title and link decisions go first
 * to an optional OnLoadListener. A link the listener does not claim is handled in one of three
 * ways. An http link loads normally. A link that repeats the page just left causes another step
 * back. Anything else goes to handleUrl. A file picker request stores its callback and starts a
 * system chooser, and the host activity must later pass the result to handleFileResult, which
 * answers the callback and clears it.
 */
package com.valbelix.xueba.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.util.UrlRouter;

public class XuebaWebView extends WebView implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, DownloadListener {
	/**
	 * Pending upload callbacks: fileCallback serves the openFileChooser overloads and
	 * fileCallbackLollipop serves onShowFileChooser. handleFileResult clears whichever one it
	 * answers.
	 */
	public ValueCallback fileCallback;
	public ValueCallback fileCallbackLollipop;
	
	public Context context;
	/**
	 * Holds the URL that was current when goBackOrFinish last stepped back. A later request for
	 * that same URL is treated as a repeat and steps back again instead of loading.
	 */
	private String lastUrl;
	
	private OnLoadListener loadListener;
	public interface OnLoadListener {
		void onPageStarted2(String url);
		void onPageFinished2(String url);
		void onTitleReceived(String title);
		boolean shouldOverrideUrl(WebView view, String url);
	}
	
	protected Logger logger = ToastHelper.getLogger(getClass());

	public XuebaWebView(Context context) {
		super(context);
		initWebView(context);
	}

	public XuebaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView(context);
	}

	public XuebaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView(context);
	}

	protected void initWebView(Context context) {
		// 设置WebView属性，能够执行JavaScript脚本
		setWebSetting(context);
		this.context = context;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void setWebSetting(Context context) {
		WebSettings webseting = getSettings();
		// The cache mode is chosen once, from connectivity at construction. When offline, it
		// serves cached pages even if they are stale, and it is not updated when the network
		// changes.
		if (NetworkUtils.isNetworkAvailable(context)) {
			webseting.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webseting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webseting.setNeedInitialFocus(false);
		webseting.setSaveFormData(true);
		webseting.setAllowFileAccess(true);
		webseting.setJavaScriptEnabled(true);
		webseting.setJavaScriptCanOpenWindowsAutomatically(true);
		webseting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webseting.setSavePassword(true);
		webseting.setSupportZoom(true);
		webseting.setBuiltInZoomControls(true);
		webseting.setPluginState(WebSettings.PluginState.ON);
		webseting.setDomStorageEnabled(true);
		webseting.setUseWideViewPort(true);
		webseting.setLoadWithOverviewMode(true);
		AppUtils.applyUserAgent(context, this);
		// setDisplayZoomControls exists only from API 11, hence the version check. With built-in
		// zoom on, this keeps pinch zoom but hides the on-screen buttons.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				webseting.setDisplayZoomControls(false);
			} catch (Exception e) {

			}
		}
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		setWebViewClient(new XuebaWebViewClient());
		setWebChromeClient(new XuebaChromeClient());
		setDownloadListener(this);
	}

	@Override
	public void onResume() {
		// Forwards to WebView.onResume only above API 10 and swallows any exception, so on older
		// devices the call does nothing.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				super.onResume();
			} catch (Exception localException) {
			}
		}
	}

	@Override
	public void onPause() {
		if (Build.VERSION.SDK_INT > 10) {
			try {
				super.onPause();
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * 销毁
	 */
	public void destroyView() {
		try {
			// The view is detached from its parent before destroy, so no layout holds a destroyed
			// WebView. Any exception along the way is swallowed, and System.gc runs either way.
			ViewGroup viewGroup = (ViewGroup) this.getParent();
			if (null != viewGroup) {
				viewGroup.removeView(this);
			}
			this.stopLoading();
			this.removeAllViews();
			this.destroy();
			this.freeMemory();
		} catch (Exception e) {
		}
		System.gc();
	}
	
	protected void openExternalLink(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			getContext().startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Always returns true, which tells WebView not to load the URL itself. A tel URL opens the
	 * dialer, a valbelix URL goes to UrlRouter, and anything else is dropped. Matching is by
	 * prefix only, and a failing start is swallowed.
	 */
	public boolean handleUrl(String url) {
		try {
			if (url.startsWith("tel")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				getContext().startActivity(intent);
			} else if (url.startsWith("valbelix")) {
				UrlRouter.routeUrl(getContext(), url, "网页");
			}
		} catch (Exception e) {
		}
		return true;
	}

	public String getCurrentUrl() {
		return copyBackForwardList().getCurrentItem().getUrl();
	}

	/**
	 * Records the page being left in lastUrl before going back. With no history, it finishes the
	 * hosting Activity if the context is one.
	 */
	public void goBackOrFinish() {
		if (canGoBack()) {
			lastUrl = getCurrentUrl();
			goBack();
		} else {
			Context context = getContext();
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	}
	
	public void setOnLoadListener(OnLoadListener l) {
		loadListener = l;
	}
	
	private class XuebaWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bool;
			// The listener wins if it claims the URL. Otherwise, a null URL goes to the default
			// handling and a repeat of lastUrl steps back. For example, page A redirects to B;
			// pressing back from B returns to A; A asks for B again and is sent back once more. An
			// http URL clears lastUrl and loads normally, and any other scheme goes to handleUrl.
			if (loadListener != null && loadListener.shouldOverrideUrl(view, url)) {
				// 覆盖原始的响应事件
				bool = true;
			} else {
				logger.debug("========shouldOverrideUrlLoading========="+url);
				if (url == null) {
					bool = super.shouldOverrideUrlLoading(view, url);
				} else if (url.equals(lastUrl)) {
					goBackOrFinish();
					bool = true;
				} else if (url.startsWith("http")) {
					lastUrl = null;
					bool = super.shouldOverrideUrlLoading(view, url);
				} else {
					bool = handleUrl(url);
				}
			}
			return bool;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (url != null)
				logger.debug("======onPageStarted======"+url);
			if (loadListener != null) {
				loadListener.onPageStarted2(url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url != null)
				logger.debug("======onPageFinished======"+url);
			if (loadListener != null) {
				loadListener.onPageFinished2(url);
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so the page is not shown.
			handler.cancel();
		}
	}
	
	private class XuebaChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (loadListener != null) {
				loadListener.onTitleReceived(title);
			}
		}
		
		public void openFileChooser(ValueCallback uploadMsg) {
			fileCallback = uploadMsg;

			launchFileChooser();
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			fileCallback = uploadMsg;

			launchFileChooser();
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
			fileCallback = uploadMsg;

			launchFileChooser();
		}

		public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
			fileCallbackLollipop = filePathCallback;

			launchFileChooser();

			return true;
		}

		/**
		 * The context must be an Activity, so it can start the chooser with request code 0. If
		 * that throws, handleFileResult(0, 0, null) answers the pending callback with null, so the
		 * callback is not left waiting.
		 */
		public void launchFileChooser() {
			try {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				((Activity) context).startActivityForResult(Intent.createChooser(i, null), 0);
			} catch (Exception e) {
				e.printStackTrace();
				handleFileResult(0, 0, null);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		WebView view = (WebView) v;
		HitTestResult result = view.getHitTestResult();
		if (result == null) {
			return;
		}

		int type = result.getType();
		if (type == HitTestResult.UNKNOWN_TYPE)
			return;

		if (type == HitTestResult.IMAGE_TYPE
				|| type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			menu.setHeaderTitle("图片");
			// Item id 1 is the id onMenuItemClick matches. The image URL from the hit test travels
			// in the item's Intent under the key extra.
			MenuItem download = menu.add(0, 1, 0, "保存到手机");

			Logger.log("XuebaWebView", result.getExtra());
			Intent contentIntent = new Intent();
			contentIntent.putExtra("extra", result.getExtra());
			download.setIntent(contentIntent);

			download.setOnMenuItemClickListener(this);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Shows a toast and logs the stored URL. It returns true for every item, so the click
			// is always consumed.
			ToastHelper.showToast(getContext(), "保存图片");

			String extra = item.getIntent().getStringExtra("extra");
			logger.e(extra);
			break;
		}

		return true;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// A download is passed to an external ACTION_VIEW handler. If none can start, the
		// exception is swallowed and nothing happens.
		openExternalLink(url);
	}
	
	/**
	 * Acts only when resultCode is 0. A Uri is read only when resultId is -1, the value of
	 * Activity.RESULT_OK, and data is present; otherwise the callback receives null. When both
	 * callbacks are pending, the Lollipop one takes precedence.
	 */
	public void handleFileResult(int resultCode, int resultId, Intent data) {
		if (resultCode == 0) {
			Uri result = null;
			if (resultId == -1 && data != null) {
				result = data.getData();
			}
			if (fileCallbackLollipop != null) {
				handleFileResultLollipop(resultCode, resultId, data);
			} else
			if (fileCallback != null) {
				fileCallback.onReceiveValue(result);
				fileCallback = null;
			}
		}
	}
	
	@TargetApi(21)
	private void handleFileResultLollipop(int resultCode, int resultId, Intent data) {
		if (resultCode == 0 && fileCallbackLollipop != null) {
			Uri[] result = null;
			if (resultId == -1 && data != null) {
				String dataStr = data.getDataString();
				ClipData clipData = data.getClipData();

				if (clipData != null) {
					result = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++)
					{
						ClipData.Item item = clipData.getItemAt(i);
						result[i] = item.getUri();
					}
				}

				// When the Intent has both a clip list and a data string, this one-element array
				// replaces the array built from the clip list.
				if (dataStr != null) {
					result = new Uri[]{Uri.parse(dataStr)};
				}
			}
			fileCallbackLollipop.onReceiveValue(result);
			fileCallbackLollipop = null;
		}
	}
}
