/*
 * Fetches the list of apps to bind from the study API in the background, stores the raw "apps"
 * string in preferences, and keeps the "position" value from the same response. On the UI thread,
 * onResult reloads the stored list through BindingApp and preloads one picture per app into the
 * image loader cache, choosing the picture by position. The position field is written in
 * doInBackground and read in onResult, so onResult depends on a fetch having run on the same
 * instance.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.entity.BindingApp;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.util.List;

import org.json.JSONObject;

public class AppBindingTask extends BaseApiTask {
    /**
     * Stays null until a fetch reads it; getString throws when "data" lacks it, which turns the
     * run into a type 1 result.
     */
    String position;

    @Override
    protected void onPostExecute(Object result) {
        // Routes to onResult so the preload runs on the UI thread after the background fetch.
        onResult((ApiResult) result);
    }

    @Override
    protected Object doInBackground() {
        return fetchAppBindings();
    }

    public AppBindingTask(Context context) {
        super(context);
    }

    protected ApiResult fetchAppBindings() {
        ApiResult result;
        StudyApi api = new StudyApi(context);
        try {
            HttpResponse response = api.getBindingApps();
            JSONObject resultJson = response.asJSONObject();
            // A null from parseResponse is the go-ahead; any other result is returned unchanged.
            result = parseResponse(resultJson);
            if (result == null) {
                JSONObject object = resultJson.optJSONObject("data");
                String bindingApps = object.optString("apps");
                PreferenceHelper.getInstance(context).put("binding_app", bindingApps);
                // Read after the apps string is stored, so a response without a position still
                // leaves the new list saved but returns type 1.
                position = resultJson.optJSONObject("data").getString("position");
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        super.onResult(result);
        // Only type 0, which follows a successful save, triggers the preload.
        if (result.type == 0) {
            List<BindingApp> loadBindingApps = BindingApp
                    .loadBindingApps(context);
            // Initialized before the loop because every branch below calls loadImage on the shared
            // instance.
            ImageLoaderUtil.initImageLoader(context);
            for (BindingApp bindingApp : loadBindingApps) {
                Logger.debug("name="+bindingApp.name+",pic="+bindingApp.picUrl);
                // Splash preloading is skipped for special channels. The "home" branch sets the
                // home flag once for each app in the list. The pictures load without a view:
                // a throwaway ImageView could be collected first, which cancels its load.
                if ("splash_screen".equals(position)
                        && !BindingApp.isSpecialChannel(context)) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(
                            bindingApp.picUrl, ImageLoaderUtil
                                    .defaultDisplayOptions(), null);
                } else if ("home".equals(position)) {
                    PreferenceHelper.getInstance(context).put("show_binding_app_home", true);
                    // 预加载banner图片
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(
                            bindingApp.picUrl2, ImageLoaderUtil
                                    .defaultDisplayOptions(), null);
                }
            }
        }
    }
}
