/*
 * Shows recommended apps to download, with a mall button in the title bar and, for most channels,
 * a footer with two more entries. onCreate starts RecommendTask, which fetches recommendations
 * from StudyApi and caches their data array in preferences; the loader with id 1 (AppLoader) reads
 * that cache, drops installed packages and feeds AppAdapter. The loader is forced in onResume and
 * again when the task finishes, so cached rows show first and fresh ones replace them. Tapping a
 * row goes through a download-hint dialog whose OK button counts down from 5 seconds until one
 * countdown has finished, then downloads through AppDownloader.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.AppDownloader;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.App;
import com.valbelix.xueba.task.MoneyRefreshTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.util.ActivityHooks;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsActivity extends BaseFragmentActivity
		implements Handler.Callback, LoaderManager.LoaderCallbacks<List>, View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private AppAdapter adapter;

	/**
	 * Held so startRecommendTask can skip starting a second fetch while one is still running.
	 */
	private RecommendTask recommendTask;

	private TitleView titleView;
	private RelativeLayout footerView;
	/**
	 * Read from the boolean extra "from"; when true, the mall button closes this screen instead of
	 * opening the mall.
	 */
	private boolean fromExternal;

	Dialog downloadDialog = null;
	private Button okButton = null;
	private Handler countdownHandler = null;
	/**
	 * Seconds left on the dialog's OK button; 0 shows it in its ready state.
	 */
	int countdown = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromExternal = getIntent().getBooleanExtra("from", false);
		
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_list);

		titleView = (TitleView) findViewById(R.id.title);

		addMallButton();

		listView = (ListView) findViewById(R.id.listview);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		// The footer is skipped for one channel value of the app's meta-data, so footerView can
		// stay null.
		if(!"xiaomi".equals(AppUtils.getOwnMetaData(this, "UMENG_CHANNEL"))){
			addFooter();
		}

		adapter = new AppAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);

		startRecommendTask();

		applyThemeColors();

		// Acts only when the account session is valid; it also overrides the base activity's hook.
		onLogin();
	}

	@Override
	protected void onLogin() {
		if(AccountManager.getInstance(this).isSessionValid()){
			ActivityHooks.onPause(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// On later resumes initLoader returns the existing loader, and forceLoad rereads the
		// cache, so apps installed in the meantime drop out.
		getSupportLoaderManager().initLoader(1, null, this).forceLoad();
	}
	
	private void addMallButton() {
		titleView.setTitle(R.string.title_apps);
		
		TextView mallBtn = new TextView(this);
		mallBtn.setId(R.id.title_txt_right_additional);
		mallBtn.setTextColor(getResources().getColor(R.color.white));
		// The size is given in pixels from a dimension, so it is not scaled a second time as sp.
		mallBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.txt_item));
		mallBtn.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				getResources().getDimensionPixelOffset(R.dimen.title_view_height));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// Keeps the button 10dp from the right edge of the title bar.
		layoutParams.rightMargin = ToastHelper.dpToPx(this, 10.0F);
		mallBtn.setLayoutParams(layoutParams);
		mallBtn.setText("商城");

		Drawable drawable = getResources().getDrawable(R.drawable.ic_item_market);
		// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
		// intrinsic size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mallBtn.setCompoundDrawables(drawable, null, null, null);

		mallBtn.setOnClickListener(this);
		titleView.addView(mallBtn);
	}
	
	public void addFooter() {
		footerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_app_footer, listView, false);
		footerView.findViewById(R.id.item_app_more_1).setOnClickListener(this);
		footerView.findViewById(R.id.item_app_more_2).setOnClickListener(this);
		listView.addFooterView(footerView);
	}
	
	private void applyThemeColors(){
		ThemeAttrBinder listAttr = new ThemeAttrBinder(listView);
		listAttr.bind(R.id.item_circle_head_root, R.attr.item_list_bg_color);
		listAttr.bind(R.id.divide, R.attr.dividing_line_color);
		listAttr.bind(R.id.item_circle_class, R.attr.page_background_color);
		
		ThemeAttrBinder footerAttr = new ThemeAttrBinder(footerView);
		footerAttr.bind(R.id.item_app_divide_up, R.attr.dividing_line_color);
		footerAttr.bind(R.id.item_app_divide_down, R.attr.dividing_line_color);
		
		ThemeBuilder builder = new ThemeBuilder(this);
		builder.addSetter(listAttr);
		// The footer binding is added only when addFooter ran.
		if(footerView != null)
			builder.addSetter(footerAttr);
		themeApplier = builder.build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_txt_right_additional:
			// Opened from outside, the mall button just returns to the previous screen.
			if(fromExternal){
				finish();
				return;
			}
			String webUrl = BaseApi.buildAuthUrl(this, "/mall");
			Logger.debug("url = " + webUrl);
			Intent intent = new Intent(this, WebNativeLikeActivity.class);
			intent.putExtra("extra_url", webUrl);
			intent.putExtra("extra_from", true);
			intent.putExtra("extra_show_point", true);
			startActivity(intent);
			(new MoneyRefreshTask(this)).execute();
			break;
		case R.id.item_app_more_1:
			if(AccountManager.getInstance(this).isSessionValid()){
				ActivityHooks.onStop(this);
			}else{
				DialogUtils.showLoginHint(this);
			}
			break;
		case R.id.item_app_more_2:
			if(AccountManager.getInstance(this).isSessionValid()){
				ActivityHooks.onResume(this);
			}else{
				DialogUtils.showLoginHint(this);
			}
			break;
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header views are subtracted because the adapter holds only apps; a null result skips the
		// click.
		App app = (App) adapter.getItem(position - listView.getHeaderViewsCount());
		if(app != null){
			// Three paths: while download_dialog_countdown is true the dialog starts a 5-second
			// countdown; otherwise, while download_dialog is true it opens ready at 0; otherwise
			// the download starts with no dialog.
			if(PreferenceHelper.getInstance(this).getBoolean("download_dialog_countdown", true)){
				countdown = 5;
				showDownloadHint(app);
				if(countdownHandler == null)
					countdownHandler = new Handler(this);
				// Clearing pending ticks first keeps a second tap during a countdown from running
				// two tick chains at once.
				countdownHandler.removeMessages(1);
				// The first tick arrives after 1000 ms, and handleMessage schedules the rest.
				countdownHandler.sendEmptyMessageDelayed(1, 1000);
			}else if(PreferenceHelper.getInstance(this).getBoolean("download_dialog", true)){
				countdown = 0;
				showDownloadHint(app);
			}else{
				startDownload(app);
			}
		}
	}
	
	void startDownload(App app){
		AppDownloader.getInstance().startDownload(this, app);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("from", "应用下载");
		Analytics.logEvent(this, "click_download_app", map);
	}
	
	private void showDownloadHint(final App app){
		// The dialog and its OK button are built once, on the first tap, and reused.
		if(downloadDialog == null){
			downloadDialog = new Dialog(this, R.style.dialog);
			View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_download_hint, null);
			okButton = (Button) contentView.findViewById(R.id.dialog_btn_ok);
			downloadDialog.setContentView(contentView);
		}
		// The dialog is reused, so bind the button to the app clicked this time
		okButton.setOnClickListener(new AppsDownloadClickListener(this, app));
		
		Window window = downloadDialog.getWindow();
		// A colour of 0 is fully transparent, so only the layout's own background shows.
		window.setBackgroundDrawable(new ColorDrawable(0));
		
		WindowManager.LayoutParams lp = window.getAttributes();
		// Fixed at 268 by 282 dp, converted to pixels for this screen.
		lp.width = ToastHelper.dpToPx(this, 268.0F);
		lp.height = ToastHelper.dpToPx(this, 282.0F);
		window.setAttributes(lp);

		refreshOkButton();
		
		DialogUtils.showDialog(downloadDialog);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// From 5 the ticks give 4, 3, 2, 1, each rescheduling the next; at 0 no tick follows and
		// the button switches to its download text.
		if(downloadDialog != null){
			countdown--;
			refreshOkButton();
			if(countdown > 0 && countdownHandler != null){
				countdownHandler.sendEmptyMessageDelayed(1, 1000);
			}
			
			// The countdown is shown only until it has run out once
			if(countdown == 0){
				// Once a countdown has finished, later taps open the dialog ready at once (or skip
				// it, per download_dialog).
				PreferenceHelper.getInstance(this).putBoolean("download_dialog_countdown", false);
			}
		}
		// Returning false lets Handler's own handleMessage run as well, which does nothing for a
		// plain Handler.
		return false;
	}
	
	private void refreshOkButton(){
		// With countdown 3 the text shows 3s, in the grey disabled style; at 0 the download style
		// is used.
		if(countdown > 0){
			okButton.setText(String.format("请认真审题(%ds)", countdown));
			okButton.setTextColor(getResources().getColor(R.color.item_right_txt_color));
			okButton.setBackgroundResource(R.drawable.bg_btn_download_hint_disable);
		}else{
			okButton.setText("知道惹，开始下载");
			okButton.setTextColor(getResources().getColor(R.color.text_emotion_buy));
			okButton.setBackgroundResource(R.drawable.bg_btn_download_hint);
		}
	}
	
	private void startRecommendTask() {
		// A new task starts only when none exists or the last one has stopped running.
		if (recommendTask == null || !recommendTask.isRunning()) {
			recommendTask = new RecommendTask(this);
			recommendTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing pending ticks stops them touching the dialog after destroy, and dismissing the
		// open dialog keeps its window from outliving the activity.
		if(countdownHandler != null)
			countdownHandler.removeCallbacksAndMessages(null);
		if(downloadDialog != null && downloadDialog.isShowing())
			downloadDialog.dismiss();
		super.onDestroy();

		System.gc();
	}

	class RecommendTask extends BaseApiTask {

		private ProgressDialog progressDialog;

		public RecommendTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog appears only when no cache exists yet; with a cache, the cached
			// list is shown while the fetch runs.
			if (TextUtils.isEmpty(PreferenceHelper.getInstance(AppsActivity.this)
					.getString("cache_app_rec", null))) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(true);
				progressDialog.setMessage("正在更新应用...");
				DialogUtils.showDialog(progressDialog);
			}
		}

		@Override
		protected Object doInBackground() {
			return fetchRecommendations();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((ApiResult) result);
		}

		protected ApiResult fetchRecommendations() {
			StudyApi api = new StudyApi(context);

			ApiResult result;

			try {
				HttpResponse response = api.getRecApps();
				// A null response gives ApiResult.of(1); parseResponse returning null marks
				// success, after which the data array is cached.
				if (response == null) {
					result = ApiResult.of(1);
				} else {
					JSONObject json = response.getJson();
					result = parseResponse(json);
					if (result == null) {
						JSONArray data = json.getJSONArray("data");
						PreferenceHelper.getInstance(AppsActivity.this).putString(
								"cache_app_rec", data.toString());

						// Stored in seconds: a currentTimeMillis of 1234567 becomes 1234.
						int curTime = (int) (System.currentTimeMillis() / 1000);
						PreferenceHelper.getInstance(AppsActivity.this).putInt(
								"last_time_rec_app", curTime);

						result = ApiResult.of(0);
					}
				}
			} catch (Exception e) {
				result = ApiResult.of(1);
			}

			return result;
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			// UI work is skipped once the activity is finishing; otherwise the loader is forced
			// whatever the result, so on failure the older cache is shown again.
			if(!AppsActivity.this.isFinishing()){
				DialogUtils.dismissDialog(progressDialog);
				LoaderManager manager = AppsActivity.this.getSupportLoaderManager();
				if(manager != null){
					Loader loader = manager.getLoader(1);
					if(loader != null)
						loader.forceLoad();
				}
			}
		}


	}

	static class AppViewHolder{
		TextView nameView;
		TextView introView;
		ImageView iconView;
		TextView pointView;
		View dividerView;
	}
	
	
	static class AppAdapter extends BaseListAdapter{

		public AppAdapter(Context context) {
			super(context, new ArrayList());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_app_rec, parent, false);
				holder = new AppViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.item_app_name);
				holder.introView = (TextView) convertView.findViewById(R.id.item_app_intro);
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_app_icon);
				holder.pointView = (TextView) convertView.findViewById(R.id.item_app_point);
				holder.dividerView = convertView.findViewById(R.id.divide);
				convertView.setTag(holder);
			}else{
				holder = (AppViewHolder) convertView.getTag();
			}
			
			App app = (App) getItem(position);
			holder.nameView.setText(app.name);
			holder.introView.setText(app.intro);
			// The point value gets a plus sign: 20 becomes "+20".
			holder.pointView.setText(String.format("+%d", app.point));
			ImageLoaderUtil.displayImage(app.icon, holder.iconView);
			// The last row's divider is made INVISIBLE, so it keeps its space in the layout.
			if(position < getCount() - 1){
				holder.dividerView.setVisibility(View.VISIBLE);
			}else{
				holder.dividerView.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
	}

	public static class AppLoader extends AsyncTaskLoader{

		private Context context;
		public AppLoader(Context context) {
			super(context);
			this.context = context;
		}
		
		@Override
		public Object loadInBackground() {
			return loadCachedApps();
		}

		// Cached recommendations, without apps that are already installed
		public List loadCachedApps(){
			String cacheApps = PreferenceHelper.getInstance(context).getString("cache_app_rec", null);
			List list = new ArrayList();
			// No cache yields an empty list; a parse error keeps the apps read before the failing
			// entry.
			if(cacheApps != null){
				try {
					JSONArray array = new JSONArray(cacheApps);
					int length = array.length();
					for(int i = 0; i < length; i++){
						App app = new App(array.getJSONObject(i));
						// Apps whose package is already installed are left out of the list.
						if(!PackageUtils.isPackageInstalled(context, app.identifier)){
							list.add(app);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}
		
	}
	
	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; every loader reads the same cache.
		return new AppLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		setAppList(loader, data);
	}

	public void setAppList(Loader<List> loader, List data){
		if(adapter != null)
			adapter.refresh(data);
	}
	
	@Override
	public void onLoaderReset(Loader<List> loader) {
		
	}
	
}
