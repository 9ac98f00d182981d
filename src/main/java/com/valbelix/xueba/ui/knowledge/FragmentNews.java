/*
 * Shows one news channel as cached HTML in a pull-to-refresh web view. A pull, or an automatic
 * refresh on first view, starts NewsLoadTask, which downloads page.url in the background and
 * stores the body in preferences under "channel_content" plus the page id. On success,
 * loadCachedData reads that same entry back into the web view, so the view only ever renders the
 * last good download, and that copy still shows offline. Link taps never navigate inside this
 * view.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.entity.Page;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.util.UrlRouter;
import com.valbelix.xueba.ui.WebViewActivity;

public class FragmentNews extends CommonBaseFragment implements FragmentSwitcher.TabListener {
	protected Context context;
	protected PullToRefreshWebView refreshView;
	protected WebView webView;
	protected Page page;
	protected NewsLoadTask loadTask;
	/**
	 * Set in onDestroy so that a download finishing later makes loadCachedData return early.
	 */
	protected boolean destroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		page = getArguments().getParcelable("extra_page");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view hierarchy is built once per fragment instance and reused when the fragment's
		// view is recreated, so the web view, its settings and its loaded page survive.
		if (refreshView == null) {
			refreshView = new PullToRefreshWebView(context);
			refreshView.setPullToRefreshOverScrollEnabled(false);
			refreshView.setScrollingWhileRefreshingEnabled(true);
			refreshView.setShowViewWhileRefreshing(true);
			webView = refreshView.getRefreshableView();
			configureWebView(webView);
			refreshView.setOnRefreshListener(new NewsRefreshListener(this));
			// Auto-refresh runs only when online and when either the network type reports 1 or the
			// "text_data_news" preference was never stored. The cached copy is loaded right after
			// in every case, so something shows until the download ends.
			if (NetworkUtils.isConnected(context) && (NetworkUtils.getNetworkType(context) == 1 || PreferenceHelper.getInstance(context).getString("text_data_news", null) == null)) {
			    UiUtil.refreshDelayed(refreshView);
			}

			loadCachedData();
		}
		// A reused view may still be attached to the previous container, and Android rejects
		// adding a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) refreshView.getParent();
		if (parent != null) {
			parent.removeView(refreshView);
		}
		return refreshView;
	}

	@Override
	public void onTabChanged() {
		if (webView != null) {
			webView.scrollTo(0, 0);
		}
	}
	
	public void loadCachedData() {
	    if (webView != null) {
	        // For page id "3" the key is "channel_content3". Nothing is loaded until a download
	        // has stored that key.
	        String content = PreferenceHelper.getInstance(context).getString("channel_content" + page.id, null);
	        if (destroyed || content == null) return;
	        if (webView != null) {
	            // page.url serves as the base URL, so relative links and assets in the cached HTML
	            // resolve against the channel's address.
	            webView.loadDataWithBaseURL(page.url, content, "text/html", "utf-8", null);
	        }
	    }
	}
	
	public void refreshNews() {
	    // A pull while a task is still running is ignored, so at most one download per fragment
	    // runs at a time.
	    if (loadTask == null || !loadTask.isRunning()) {
	        // The web view's user agent is copied onto the download request. Any failure reading
	        // it leaves null, and then no header is sent.
	        String userAgent = null;
            try {
                if (webView != null) {
                    WebSettings settings = webView.getSettings();
                    if (settings != null) userAgent = settings.getUserAgentString();
                }
            } catch (Exception e) {}
	        loadTask = new NewsLoadTask(context, page, userAgent);
	        loadTask.execute(new Void[0]);
	    }
	}

	class NewsLoadTask extends ApiRequest {
		private Context context;
		private Page page;
		private FileDownloader client;
		private String token;
		
		public NewsLoadTask(Context context, Page page, String userAgent) {
            this.context = context;
            this.page = page;
            client = new FileDownloader(context);
            if (!TextUtils.isEmpty(userAgent)) {
                client.addHeader("user-agent", userAgent);
            }
            token = AccountManager.getInstance(context).getToken();
        }
		
		@Override
		protected Object doInBackground() {
			return fetchChannel();
		}
		
		/**
		 * Returns 1 only on HTTP 200, after the body is cached. Any other status or any exception
		 * returns 0 and leaves the old cache untouched.
		 */
		protected Integer fetchChannel() {
			try {
			    Bundle params = null;
			    // The token was read once when the task was built; when it is null, no parameters
			    // are sent.
			    if (token != null) {
			        params = new Bundle();
			        params.putString("t", token);
			    }
                HttpResponse response = client.request(page.url, params);
                if (response.getStatusCode() == 200) {
                    String textData = response.getBody();
                    PreferenceHelper.getInstance(context).putString(
                            "channel_content" + page.id, textData);
                    return 1;
                }
            } catch (Exception e) {
            }
			return 0;
		}
		
		@Override
		protected void onResult(Object result) {
		    handleResult((Integer) result);
		}
		
		protected void handleResult(Integer result) {
		    super.onResult(result);
		    // The spinner stops on both outcomes, before the result decides between reloading from
		    // cache and showing a toast.
		    refreshView.onRefreshComplete();
		    if (result.intValue() == 1) {
		        loadCachedData();
		    } else {
		        ToastHelper.show(FragmentNews.this.context, "加载失败，请稍后重试");
		    }
		}
	}

	public void configureWebView(WebView webview) {
		if (webview == null) return;
		WebSettings ws = webview.getSettings();
		// The cache mode is fixed from connectivity at setup time: online uses the normal cache
		// rules, while offline prefers cached resources even when they are stale.
		if (NetworkUtils.isConnected(context)) {
			ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		ws.setJavaScriptEnabled(true);
		ws.setSavePassword(false);
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(false);
		ws.setUseWideViewPort(true);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setLoadWithOverviewMode(true);
		ws.setPluginState(WebSettings.PluginState.ON);
		
		AppUtils.applyUserAgent(context, webview);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWebViewClient(new NewsWebViewClient());
	}

	class NewsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returns true, so this web view never navigates itself: "valbelix" links go
			// to the in-app router, others open in a new WebViewActivity, and empty URLs are
			// dropped.
			if (!TextUtils.isEmpty(url)) {
			    if (url.startsWith("valbelix")) {
			        UrlRouter.routeUrl(context, url, "资讯");
			    } else {
				    Analytics.onEvent(context, "click_news");
				    
				    // The last option passed to WebViewActivity is true only for the channel whose
				    // id is "1".
				    if (page.id.equals("1")) {
				        WebViewActivity.startWithOptions(context, url, null, true, true, true);
				    } else {
				        WebViewActivity.startWithOptions(context, url, null, true, true, false);
				    }
			    }
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    }
	}

	@Override
	public void onDestroy() {
		if(webView != null) {
			// Because this flag is set first, a download finishing after teardown still skips
			// loading, even if a teardown step below throws.
			destroyed = true;
		    try {
		        refreshView.removeAllViews();
		        webView.stopLoading();
			    webView.removeAllViews();
			    webView.destroy();
			    webView.freeMemory();
			    webView = null;
            } catch (Exception e) {}
		}
		System.gc();
		super.onDestroy();
	}
}
