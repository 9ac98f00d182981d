package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

/**
 * Reports to the server that a recommended app the user downloaded (uid, app id) is installed,
 * which earns the user the app's points.
 */
public class LoginTask extends BaseApiTask {
    private final String uid;
    private final String appId;

    public LoginTask(Context context, String uid, String appId) {
        super(context);
        this.uid = uid;
        this.appId = appId;
        setShowToast(false);
    }

    @Override
    protected Object doInBackground() {
        return reportInstall();
    }

    protected ApiResult reportInstall() {
        try {
            HttpResponse response = new StudyApi(context).reportAppInstalled(uid, appId);
            ApiResult result = parseResponse(response.asJSONObject());
            return result == null ? ApiResult.of(0) : result;
        } catch (Exception e) {
            return ApiResult.of(1);
        }
    }
}
