/*
 * Fetches the user's push message settings and stores the "configs" value as a string under
 * push_message_config. fetchPushConfigIfNeeded starts the task only when that key is empty, so
 * once a fetch succeeds the stored settings are reused.
 */
package com.valbelix.xueba.task;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class PushConfigTask extends BaseApiTask {

    @Override
    protected Object doInBackground() {
        return fetchPushConfig();
    }

    public PushConfigTask(Context context) {
        super(context);
    }
    
    protected ApiResult fetchPushConfig() {
        ApiResult result;
        try {
            UserApi api = new UserApi(context);
            HttpResponse response = api.getPushConfigs();
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                JSONObject dataJson = resultJson.getJSONObject("data");
                // getString returns a nested object or array as its JSON text, and that text is
                // stored.
                String configs = dataJson.getString("configs");
                PreferenceHelper.getInstance(context).put("push_message_config", configs);
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            // Exceptions become type 1 without logging.
            result = ApiResult.of(1);
        }
        return result;
    }

    public static void fetchPushConfigIfNeeded(Context context) {
        String configs = PreferenceHelper.getInstance(context).getString("push_message_config",
                null);
        // isEmpty covers both a missing key, read as the null default, and an empty stored string.
        if (TextUtils.isEmpty(configs)) {
            // execute returns at once; the value appears in preferences only after the background
            // fetch succeeds.
            new PushConfigTask(context).execute(new Void[0]);
        }
    }
}
