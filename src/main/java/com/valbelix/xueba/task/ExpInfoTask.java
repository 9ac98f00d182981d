/*
 * Fetches the question-and-answer alert settings and wraps the "data" object in a PopupConfig,
 * returned as the payload of a type 0 result.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.entity.PopupConfig;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class ExpInfoTask extends BaseApiTask {

    /**
     * Holds the last parsed config and stays null if no fetch has succeeded.
     */
    private PopupConfig expInfo;

    @Override
    protected Object doInBackground() {
        return fetchExpInfo();
    }

    public ExpInfoTask(Context context) {
        super(context);
    }

    protected ApiResult fetchExpInfo() {
        ApiResult result;
        QuestionApi api = new QuestionApi(context);
        try {
            HttpResponse response = api.getQaAlerts();
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                // getJSONObject throws when "data" is absent, which the catch turns into type 1.
                JSONObject object = resultJson.getJSONObject("data");
                expInfo = new PopupConfig(object);
                result = ApiResult.of(0, null, expInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }

}
