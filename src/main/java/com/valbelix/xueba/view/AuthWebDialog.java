/*
 * Shows a full-screen dialog with a WebView for a sign-in page and turns the page's callback URLs
 * into listener calls. loadUrl starts the page, and WebProgressClient drives the progress bar and
 * the title. AuthWebViewClient catches each callback URL, parses its result into a JSONObject, and
 * calls the share-style or login-style listener before or after dismissing. A back-press cancel
 * (onCancel) and the title's left button (TitleClickListener) both report cancellation to
 * whichever listeners are set.
 */
package com.valbelix.xueba.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.QqShareManager;
import com.valbelix.xueba.util.PackageUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthWebDialog extends Dialog implements DialogInterface.OnCancelListener {
	private Logger logger = ToastHelper.getLogger(getClass());
	
	private TitleView titleView;
	private ProgressBar progressBar;
	private WebView webView;
	
	private String title;
	
	/**
	 * Either listener may stay null; every callback site checks for null first, so a caller can
	 * set only the one it needs.
	 */
	QqShareManager.ShareListener qqAuthListener = null;
	QqShareManager.LoginListener authListener = null;
	
	public AuthWebDialog(Context context, String title) {
		super(context, R.style.dialog);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
		
		titleView = (TitleView) layout.findViewById(R.id.title);
		progressBar = (ProgressBar) layout.findViewById(R.id.progressbar);
		webView = (WebView) layout.findViewById(R.id.webview);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setNeedInitialFocus(false);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setSavePassword(false);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(getContext().getDir("databases", Context.MODE_PRIVATE).getPath());
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		// 设置缩放工具的显示与隐藏
		if(Build.VERSION.SDK_INT > 10) {
			try {
				webSettings.setDisplayZoomControls(false);
			} catch (Exception e) {}
		}
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		webView.setWebChromeClient(new WebProgressClient());
		webView.setWebViewClient(new AuthWebViewClient());
		
		this.title = title;
		
		// With no fixed title, the heading is filled later from the page title in
		// WebProgressClient.onReceivedTitle.
		if(this.title != null){
			this.titleView.setTitle(title);
		}
		titleView.setOnLeftClickListener(new TitleClickListener(this));
		
		setContentView(layout);
		setOnCancelListener(this);
		// The window size is set after setContentView so the dialog fills the screen instead of
		// wrapping the layout.
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		webView.requestFocus();
	}
	
	public void setQqAuthListener(QqShareManager.ShareListener authListener) {
		this.qqAuthListener = authListener;
	}
	public void setAuthListener(QqShareManager.LoginListener authListener) {
		this.authListener = authListener;
	}
	
	public void loadUrl(String url) {
		logger.debug(url);
		webView.loadUrl(url);
	}
	
	class WebProgressClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
		}
		@Override
		public void onReceivedTitle(WebView view, String webTitle) {
			// Page titles are ignored whenever the constructor was given a title; a null page
			// title clears the heading to "".
			if(title == null){
				if(webTitle != null){
					titleView.setTitle(webTitle);
				} else {
					titleView.setTitle("");
				}				
			}
			super.onReceivedTitle(view, webTitle);
		}
	}
	
	class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logger.debug("==============shouldOverrideUrlLoading=============");
			logger.debug(url);
			// Every '#' is removed before parsing, so a fragment placed right after '?' (for
			// example "?#response=...") is read as the query. If there is no response parameter,
			// the URL falls through to the default handling at the end.
			if (url.startsWith("tencent100522343://tauth.qq.com")) {
				Uri uri = Uri.parse(url.replaceAll("#", ""));
				String response = uri.getQueryParameter("response");
				if(response != null) {
					view.stopLoading();
					
					// The dialog is dismissed before the listener runs; dismiss() does not fire
					// onCancel, so a result is never also reported as a cancel.
					if(isShowing()) {
						dismiss();
					}
					if(qqAuthListener != null) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// A ret of 0 is success; a non-zero ret, a missing ret or unparseable
							// JSON all go to onError2.
							if(jsonObject.getInt("ret") == 0 ) {
								qqAuthListener.onComplete2(jsonObject);
							} else {
								qqAuthListener.onError2();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							qqAuthListener.onError2();
						}
					}
					return true;
				}
			} else if(url.startsWith("auth://tauth.qq.com/")) {
				view.stopLoading();
				if(authListener != null) {
					try {
						Uri uri = Uri.parse(url.replaceAll("#", ""));
						// parseQuery yields string values; getInt still reads "0" as 0, and a
						// missing ret throws, which the catch turns into onCancel3.
						JSONObject jsonObject = parseQuery(uri.getQuery());
						if(jsonObject.getInt("ret") == 0) {
							authListener.onComplete3(jsonObject);
						} else {
							authListener.onCancel3();
						}
					} catch (Exception e) {
						e.printStackTrace();
						authListener.onCancel3();
					}
				}
				if(isShowing()) {
					dismiss();
				}
				return true;
			} else if(url.startsWith("auth://cancel")) {
				if(authListener != null) {
					authListener.onError3();
				}
				if(isShowing()) {
					dismiss();
				}
				return true;
			} else if(url.startsWith("auth://close")) {
				if(authListener != null) {
					authListener.onError3();
				}
				if(isShowing()) {
					dismiss();
				}
				return true;
			} else if(url.startsWith("auth://browser")) {
				Uri uri = Uri.parse(url);
				String callback = uri.getQueryParameter("fail_cb");
				// The fail_cb name is only run when it is a plain, optionally dotted identifier,
				// and it is called with no argument.
				if(callback != null && isFunctionName(callback)) {
					callJavascript(callback, "");
				}
				return true;
			} else if(url.startsWith("download://")) {
				Uri uri = Uri.parse(Uri.decode(url.substring("download://".length())));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				if(PackageUtils.canHandleIntent(getContext(), intent)) {
					getContext().startActivity(intent);
				}
				return true;
			}
			// Any URL that matches no branch, or a first-prefix URL without a response, gets the
			// WebView's default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// On any SSL error the load is cancelled, leaving the page blank rather than
			// proceeding.
			handler.cancel();
		}
	}
	
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if(qqAuthListener != null) {
			qqAuthListener.onCancel2();
		}
		if(authListener != null) {
			authListener.onError3();
		}
	}
	
	/**
	 * 执行js函数
	 */
	public void callJavascript(String function, String param) {
		// param is inserted verbatim between the parentheses, so callers pass already-formatted
		// JavaScript arguments. The trailing void(...) makes the URL evaluate to undefined, so the
		// current page is kept rather than replaced by a returned value.
		String script = "javascript:" + function + "("+param+");void("+System.currentTimeMillis()+");";
		webView.loadUrl(script);
	}
	
	private static boolean isFunctionName(String name) {
		// Accepts names such as "cb", "$fn" or "window.cb_1"; rejects "cb()", "a..b" and names
		// that start with a digit.
		return name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}
	
	public static JSONObject parseQuery(String query) {
		JSONObject jsonObject = new JSONObject();
		if (query != null) {
			// Only pairs with exactly one '=' are kept. For "a=1&b&c=x=y" only a is stored, and a
			// later duplicate key overwrites an earlier one. A null query gives an empty object.
			String[] q = query.split("&");
			for (String param : q) {
				String[] kv = param.split("=");
				if(kv.length == 2) {
					try {
						jsonObject.put(URLDecoder.decode(kv[0]), URLDecoder.decode(kv[1]));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return jsonObject;
	}
}
