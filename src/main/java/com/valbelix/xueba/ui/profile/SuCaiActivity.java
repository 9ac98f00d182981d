/*
 * Shows downloadable background images grouped into ItemGroup rows and sets a tapped image as the
 * user's custom background. The wallpaper list JSON is cached in preferences under
 * "custom_bg_data": onCreate renders that cache first, then WallpaperListTask fetches a fresh
 * copy, stores it, and calls refresh() to rebuild the list from preferences when the copy differs
 * from the cached snapshot. A tap runs WallpaperDownloadTask, which downloads to a temporary file,
 * copies it to the custom-background file and records the choice. Both tasks share the single
 * progressDialog.
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.FileUtils;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.config.BitmapCache;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.ItemGroup;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.common.FileConfig;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TitleView;
import com.valbelix.xueba.view.WallpaperView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuCaiActivity extends BaseBrightnessActivity implements WallpaperView.OnPicItemClickListener {
    private TitleView titleView;
    private WallpaperListTask wallpaperListTask;
    private WallpaperDownloadTask downloadTask;
    private ProgressDialog progressDialog;

    private ListView listView;
    private WallpaperAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_list);

        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.title_my_sucai);

        listView = (ListView) findViewById(R.id.listview);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new WallpaperAdapter(this);
        listView.setAdapter(adapter);
        // Cached groups appear at once, so the screen is not empty while the network request runs.
        refresh();
        wallpaperListTask = new WallpaperListTask(this);
        wallpaperListTask.execute(new Void[0]);

        applyTheme();
    }

    /**
     * Reads the list only from preferences and never from a task result, so the fetch has to store
     * its data before this runs. Missing data or bad JSON leaves the adapter unchanged, and null
     * array entries are skipped.
     */
    public void refresh() {
        try {
            String data = PreferenceHelper.getInstance(this).getString("custom_bg_data", null);
            if (data != null) {
                JSONArray jItemGroups = new JSONArray(data);
                List<ItemGroup> itemGroups = new ArrayList<ItemGroup>(jItemGroups.length());
                JSONObject jItem;
                for (int i = 0, count = jItemGroups.length(); i < count; i++) {
                    jItem = jItemGroups.optJSONObject(i);
                    if (jItem != null) {
                        itemGroups.add(new ItemGroup(jItem));
                    }
                }
                adapter.refresh(itemGroups);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPicClick(ItemGroup.Item pic) {
        // Only one download runs at a time; taps made during a running download are ignored.
        if (downloadTask == null || !downloadTask.isRunning()) {
            downloadTask = new WallpaperDownloadTask(this, pic);
            downloadTask.execute(new Void[0]);
        }
    }

    class WallpaperListTask extends BaseApiTask {
        private String cachedData;

        public WallpaperListTask(Context context) {
            super(context);
            setShowMessage(true);
            // Snapshot taken at construction, before the fetch overwrites the preference;
            // onPreExecute and onResult compare against it.
            cachedData = PreferenceHelper.getInstance(SuCaiActivity.this).getString("custom_bg_data", null);
        }

        /**
         * Result type 2 means no network, 1 a failure, and 0 success with the raw wallpapers
         * string as data. The string is written to preferences here, on the background thread, so
         * refresh() can later parse it as a JSON array.
         */
        protected ApiResult fetchWallpapers() {
            ApiResult result;
            if (!NetworkUtils.isNetworkAvailable(context)) {
                result = ApiResult.of(2);
            } else {
                StudyApi studyApi = new StudyApi(context);
                try {
                    JSONObject json = studyApi.getWallpapers().execute();
                    result = parseResponse(json);
                    if (result == null) {
                        JSONObject data = json.getJSONObject("data");
                        String wallpapers = data.getString("wallpapers");
                        PreferenceHelper.getInstance(context).putString("custom_bg_data", wallpapers);
                        result = ApiResult.of(0, null, wallpapers);
                    }
                } catch (Exception e) {
                    result = ApiResult.of(1);
                }
            }
            return result;
        }

        @Override
        protected Object doInBackground() {
            return fetchWallpapers();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking dialog appears only when nothing is cached; with a cache, the old list
            // stays usable during the fetch.
            if (cachedData == null) {
                // first time show
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.http_requesting));
                    DialogUtils.showDialog(progressDialog);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ApiResult) result);
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            DialogUtils.dismissDialog(progressDialog);
            if (result.type == 0) {
                // Rebuilds only when the content changed, so an identical string skips re-parsing.
                // Type 2 (no network) falls through silently.
                if (!((String) result.data).equals(cachedData)) {
                    SuCaiActivity.this.refresh();
                }
            } else if (result.type == 1) {
                // With cached data on screen, a failed fetch stays silent.
                if (cachedData == null) {
                    ToastHelper.show(context, R.string.http_request_failed);
                }
            }
        }
    }

    class WallpaperDownloadTask extends BaseApiTask {
        private ItemGroup.Item wallpaper;

        public WallpaperDownloadTask(Context context, ItemGroup.Item pic) {
            super(context);
            wallpaper = pic;
        }

        protected ApiResult downloadWallpaper() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return ApiResult.of(2);
            } else {
                FileDownloader fileDownloader = new FileDownloader(context);
                // Prefers the SD-card download dir; without an SD card it falls back to the app
                // cache dir, and it returns type 1 if that is null too.
                File targetPath = FileUtils.isSdCardAvailable() ? FileConfig.getDownloadDir() : null;
                // 如果SD卡不可用，保存到缓存文件夹
                if (targetPath == null) {
                    targetPath = context.getCacheDir();
                    if (targetPath == null) {
                        return ApiResult.of(1);
                    }
                }
                String fileName = ToastHelper.getFileName(wallpaper.url);
                try {
                    // The image is downloaded to targetPath/fileName and then copied to the
                    // my-style background file. Any false return or exception ends with type 1.
                    if (fileDownloader.download(wallpaper.url, null, null, targetPath.getAbsolutePath(), fileName)) {
                        if (FileUtils.copyFile(new File(targetPath, fileName),
                                FileConfig.getMyStyleBgFile(context))) {
                            return ApiResult.of(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so only the copy at getMyStyleBgFile
                    // survives.
                    FileUtils.delete(new File(targetPath, fileName));
                }
                return ApiResult.of(1);
            }
        }

        @Override
        protected Object doInBackground() {
            return downloadWallpaper();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            // Set on every run because the shared dialog may still carry the list task's message.
            progressDialog.setMessage("正在努力下载图片");
            DialogUtils.showDialog(progressDialog);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ApiResult) result);
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            DialogUtils.dismissDialog(progressDialog);
            if (result.type == 0) {
                // Drops the cached "mystyle_bg" bitmap so the old background is not reused from
                // the cache, then sets the my_background flag to true.
                BitmapCache.getInstance().remove("mystyle_bg");
                PreferenceHelper.getInstance(context).putBoolean("my_background", true);
                ToastHelper.show(context, "背景设置成功");
            } else if (result.type == 1) {
                ToastHelper.show(context, "背景下载失败");
            }
        }
    }

    class WallpaperAdapter extends BaseListAdapter {

        public WallpaperAdapter(Context context) {
            super(context, new ArrayList());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WallpaperView wallpaperView;
            // Rows are WallpaperView instances reused while scrolling; each one binds one
            // ItemGroup, and the listener is set again on every bind.
            if (convertView == null) {
                wallpaperView = new WallpaperView(context);
                convertView = wallpaperView;
            } else {
                wallpaperView = (WallpaperView) convertView;
            }
            wallpaperView.setWallPapers((ItemGroup) getItem(position));
            wallpaperView.setOnPicItemClickListener(SuCaiActivity.this);

            return convertView;
        }

    }

    private void applyTheme() {
        // Ids that live inside list rows are bound through the ListView, and this binder then
        // joins the page-level setters via addSetter.
        ThemeAttrBinder binder = new ThemeAttrBinder(listView);
        binder.bindBackground(R.id.item_list_title, R.attr.page_background_color);
        binder.bindTextColor(R.id.item_listview_title, R.attr.item_text_color);
        binder.bindBackground(R.id.ll_gridview_bg, R.attr.item_background_drawable);
        binder.bindTextColor(R.id.item_text_sucai, R.attr.item_home_menu_text_color);
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .addSetter(binder)
                .build();
    }
}
