/*
 * Shows a knowledge article in a WebView from a local copy when one exists. Without one, a
 * background task fetches it first. The page is either a zip that is unpacked into a per-article
 * folder or a single page saved as an .html file, and loadContent then opens it from disk. The
 * favorite menu item reads and toggles the article's favor record for the current user, and links
 * tapped inside the page are sent to other activities.
 */
package com.valbelix.xueba.ui.knowledge;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.BaseTitleView;
import com.valbelix.xueba.view.TitleView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArticleActivity extends BaseBrightnessActivity implements
		DownloadListener {

	protected String url;
	protected String title;
	protected boolean favored;
	/**
	 * Stays 0 when no user is signed in. Favor lookups and writes then use that value.
	 */
	protected long userId;
	protected WebView webView;
	protected LinearLayout rootLayout;
	protected TitleView titleView;
	protected ProgressDialog progressDialog = null;

	protected ArticleLoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("extra_url");
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		title = getIntent().getStringExtra("extra_title");
		User user = AccountManager.getInstance(this).getUser();
		if (user != null)
			userId = Long.parseLong(user.uid);

		setContentView(R.layout.activity_article);

		rootLayout = (LinearLayout) findViewById(R.id.root);
		titleView = (TitleView) findViewById(R.id.title);
		webView = (WebView) findViewById(R.id.webview);

		if (title != null)
			titleView.setTitle(title);

		WebSettings settings = webView.getSettings();
		// When offline, the WebView serves cached pages before trying the network.
		if (NetworkUtils.isNetworkAvailable(this))
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		AppUtils.applyUserAgent(this, webView);
		// Zip articles are laid out at a wide viewport and zoomed out to fit.
		if (url.endsWith("zip")) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				settings.setDisplayZoomControls(false);
			} catch (Exception e) {
				// ignore
			}
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webView.setDownloadListener(this);
		webView.setWebViewClient(new ArticleWebViewClient());
		webView.setWebChromeClient(new ArticleChromeClient(this));

		// false means no cached .html exists yet, so the download task fetches it. When it
		// finishes, its onResult calls loadContent again.
		if (!loadContent())
			startDownload();

		refreshFavorMenu();
	}

	class ArticleLoadTask extends BaseApiTask {

		public ArticleLoadTask(Context context) {
			super(context);
			setShowToast(false);
		}

		@Override
		protected Object doInBackground() {
			return prepareArticle();
		}

		/**
		 * The result is 0 when the article ends up on disk and 1 otherwise. A zip is saved as
		 * <name>.zip inside a folder named after the article, its entries are checked, it is
		 * unzipped in place, and the archive is deleted. Any other URL has its response body
		 * written to <name>.html. A download that returns false, or a non-200 response, falls
		 * through to 1.
		 */
		protected ApiResult prepareArticle() {
			String name = getArticleName();
			File root = FileConfig.getArticleDir();
			if (root == null)
				return ApiResult.of(1);
			File file = new File(root, name);
			// A name that resolves outside the article root, or to the root itself, is refused.
			if (!isInside(root, file))
				return ApiResult.of(1);
			if (!file.exists() && !file.mkdirs())
				return ApiResult.of(1);
			try {
				FileDownloader downloader = new FileDownloader(context);
				if (url.endsWith("zip")) {
					if (downloader.download(url, null, null, file.getAbsolutePath(),
							name + ".zip")) {
						// If one entry would land outside the folder, the whole folder is removed.
						// An unreadable zip throws, and the catch below deletes the folder too.
						if (!entriesStayInside(new File(file, name + ".zip"), file)) {
							FileUtils.deleteDir(file);
							return ApiResult.of(1);
						}
						FileUtils.unzip(
								new File(file, name + ".zip").getAbsolutePath(),
								file.getAbsolutePath(), null);
						FileUtils.delete(new File(file, name + ".zip"));
						return ApiResult.of(0);
					}
				} else {
					HttpResponse response = downloader.get(url);
					if (response != null && response.getStatusCode() == 200) {
						com.valbelix.xueba.util.AppUtils.writeStringToFile(response.getBody(),
								new File(file, name + ".html")
										.getAbsolutePath());
						return ApiResult.of(0);
					}
				}
			} catch (Exception e) {
				FileUtils.deleteDir(file);
				return ApiResult.of(1);
			}
			return ApiResult.of(1);
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			// The toast needs a dialog that was created. loadContent's return value is ignored, so
			// a failed fetch shows a blank page and does not retry.
			if (progressDialog != null && result.type == 1) {
				ToastHelper.show(context,"加载失败，请稍后重试");
			}
			hideProgress();
			loadContent();
		}
	}

	/**
	 * The dialog is built once and then reused. It is cancelable, and it is shown only while the
	 * activity is not finishing.
	 */
	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage("正在加载...");
		}
		if (this != null) {
			if (!isFinishing()) {
				DialogUtils.showDialog(progressDialog);
			}
		}
	}

	public void hideProgress() {
		if (this != null) {
			if (!isFinishing()) {
				DialogUtils.dismissDialog(progressDialog);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from the layout before it is destroyed. Any exception during
		// teardown is swallowed so that super.onDestroy still runs.
		try {
			if (webView != null) {
				rootLayout.removeAllViews();
				webView.stopLoading();
				webView.removeAllViews();
				webView.freeMemory();
				webView.destroy();
				webView = null;
			}
		} catch (Exception e) {
			// ignore
		}
		System.gc();
		super.onDestroy();
	}

	public boolean loadContent() {
		if (webView == null)
			return true;
		if (!FileUtils.hasExternalStorage() && !url.endsWith("zip")) {
			webView.loadUrl(url);
			return true;
		} else {
			String file = findCachedFile();
			if (!TextUtils.isEmpty(file)) {
				log.debug(file);
				webView.loadUrl("file://" + file);
				recordViewed();
				return true;
			}
			return false;
		}
	}

	/**
	 * Marks every row of data_article_table whose article_url equals this URL as viewed. It runs
	 * only after a local copy is opened.
	 */
	public void recordViewed() {
		// 设置已经查看
		ContentValues cv = new ContentValues();
		cv.put("article_viewed", 1);
		DaoProvider.getDatabaseAccess(this).update(
				"data_article_table", cv,
				"article_url = ?", new String[] { url });
	}

	/**
	 * Takes the last path segment and cuts it at the last dot, so "intro.html" becomes "intro" and
	 * "a.v2.zip" becomes "a.v2". An empty segment falls back to the title.
	 */
	public String getArticleName() {
		String name = Uri.parse(url).getLastPathSegment();
		if (TextUtils.isEmpty(name)) {
			name = title;
		} else {
			if (name.lastIndexOf(".") >= 0)
				name = name.substring(0, name.lastIndexOf("."));
		}
		return name;
	}

	/**
	 * Returns the first .html file found in the article's folder, or null when the storage root is
	 * missing, the path is rejected or no page exists. listFiles gives no order, so the choice is
	 * arbitrary when several files match.
	 */
	public String findCachedFile() {
		File articleDir = FileConfig.getArticleDir();
		if (articleDir == null)
			return null;
		File root = new File(articleDir, getArticleName());
		if (!isInside(articleDir, root))
			return null;

		if (root.exists() && root.isDirectory()) {
			File[] files = root.listFiles(new HtmlFileFilter());
			if (files != null && files.length > 0) {
				if (files[0] != null)
					return files[0].getAbsolutePath();
			}
		}

		return null;
	}

	public void startDownload() {
		if (!FileUtils.hasExternalStorage()) {
			ToastHelper.show(this, "没有外部存储器，无法加载");
			return;
		}
		// A second request is dropped while the current task is still running.
		if (loadTask != null)
			if (loadTask.isRunning())
				return;
		if (this != null) {
			if (!isFinishing()) {
				showProgress();
				loadTask = new ArticleLoadTask(this);
				loadTask.execute(new Void[0]);
			}
		}
	}

	/**
	 * Writes or removes the favor record with type 2 for this URL, then starts a favor sync.
	 * refreshFavorMenu re-reads the store, which is how the favored flag flips.
	 */
	public void toggleFavor() {
		if (favored) {
			DaoProvider.getListingStore(this).removeFavor(userId, 2,
					url);
			ToastHelper.show(this, R.string.favor_remove);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", "取消收藏资料");
			Analytics.onEvent(this, "click_favor", map);
		} else {
			FavorWeb favor = new FavorWeb(title, url, userId,
					2);
			DaoProvider.getListingStore(this).addFavor(favor);
			ToastHelper.show(this, R.string.favor_add);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", "收藏资料");
			Analytics.onEvent(this, "click_favor", map);
		}

		UpdateDataService.startFavorSync(this, true);
		refreshFavorMenu();
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator
	 * suffix rejects the base itself and sibling names that share its prefix.
	 */
	private static boolean isInside(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			return child.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean entriesStayInside(File zip, File dir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				if (!isInside(dir, new File(dir, entries.nextElement().getName())))
					return false;
			}
			return true;
		} finally {
			zipFile.close();
		}
	}

	class HtmlFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// Only names ending in ".html" match. ".htm" files are not matched.
			if (new File(filename).getName().matches("(.*?)\\.html"))
				return true;
			return false;
		}
	}

	/**
	 * WebView downloads are handed to another app through ACTION_VIEW, and a failure to start it
	 * is silently ignored.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimeType, long contentLength) {
		// 转交给其他app处理
		openExternal(url);
	}

	public void openExternal(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Returns false when no branch matches or when starting the activity throws, for example when
	 * no app can handle the URI.
	 */
	protected boolean handleScheme(String url) {
		try {
			if (url.startsWith("tel")) {
				startActivity(new Intent(Intent.ACTION_DIAL,
						Uri.parse(url)));
				return true;
			}
			if (url.startsWith("valbelix")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	class ArticleWebViewClient extends WebViewClient {

		/**
		 * Returning true stops this WebView from loading any non-null URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				// Only "valbelix" links go to handleScheme. Every other URL, including "tel",
				// opens in WebViewActivity, as does a valbelix link that fails.
				if (!url.startsWith("valbelix") || !handleScheme(url)) {
					WebViewActivity.startWithOptions(ArticleActivity.this, url, null,
							true, true, false);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	/**
	 * Rebuilds the title menu from scratch with one item. The item's icon and label follow the
	 * favor state, which is re-read from the store each time.
	 */
	public void refreshFavorMenu() {
		titleView.clearMenu();
		BaseTitleView.MenuItem2 item = new BaseTitleView.MenuItem2();
		favored = DaoProvider.getListingStore(this).isFavored(userId,
				2, url);
		if (favored) {
			item.iconRes = R.drawable.ic_menu_unfavor;
			item.label = "取消收藏";
		} else {
			item.iconRes = R.drawable.ic_menu_favor;
			item.label = "收藏";
		}
		item.listener = new ArticleClickListener(this);
		titleView.addMenuItem(item);
	}
}
