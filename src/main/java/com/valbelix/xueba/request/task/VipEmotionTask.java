/*
 * Downloads the face group list through ForumApi and caches it in preferences together with the
 * time of the fetch. On success it resets EmoticonManager and sends a local broadcast.
 * requestIfStale decides when to run: it starts the task when forced, or when the stored time is
 * more than a day away from now. The cache and timestamp are written in the background step,
 * before onResult checks the code.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

/**
 * 获取Vip表情的任务
 */
public class VipEmotionTask extends BaseApiTask {

    public static void requestIfStale(Context context, boolean directly) {
        long time = PreferenceHelper.getInstance(context)
                .getLong("vip_emotion_request_time_1",
                        0L);
        // 24*60*60*1000 is 86,400,000 ms. Because of Math.abs, the check also fires when the
        // stored time is more than a day ahead of the clock. The default of 0, used when nothing
        // was saved, always exceeds the limit.
        if (directly || Math.abs(time - System.currentTimeMillis()) > 24 * 60 * 60 * 1000) {
            new VipEmotionTask(context).execute();
        }
    }

    public VipEmotionTask(Context context) {
        super(context);
    }

    @Override
    protected Object doInBackground() {
        return fetchFaceGroups();
    }

    protected ApiResult fetchFaceGroups() {
        ApiResult result = null;
        ForumApi api = new ForumApi(context);
        try {
            HttpResponse response = api.getFaces();
            JSONObject json = response.toJson();
            result = parseResponse(json);
            // A non-null parseResponse result is returned without touching the cached list or its
            // timestamp.
            if (result != null) {
                return result;
            } else {
                json = json.getJSONObject("data");
                String data = json.getJSONArray("face_groups").toString();
                if (!TextUtils.isEmpty(data)) {
                    PreferenceHelper.getInstance(context)
                            .putString("vip_emotion_1",
                                    data);
                    // The timestamp is written only after the data, so a failed fetch leaves the
                    // old time in place and requestIfStale will try again on later calls.
                    PreferenceHelper.getInstance(context)
                            .putLong("vip_emotion_request_time_1",
                                    System.currentTimeMillis());
                    return ApiResult.of(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on any exception, including one thrown by a null response, and whenever the
        // array string is empty; all of these give code 1.
        return ApiResult.of(1);
    }

    @Override
    protected void onResult(ApiResult result) {
        super.onResult(result);

        // Only code 0 triggers the reset and the REFRESH_VIPEMOTION broadcast, which goes through
        // LocalBroadcastManager and so stays inside the app process.
        if (result.type == 0) {
            EmoticonManager.getInstance(context).reset();
            Intent intent = new Intent("com.valbelix.xueba.action.br.REFRESH_VIPEMOTION");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}
