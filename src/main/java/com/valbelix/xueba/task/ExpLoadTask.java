package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.entity.Exp;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

/**
 * Fetches the current user's exp from the server's copy of the profile. On success the result
 * carries the Exp; it is not saved here.
 */
public class ExpLoadTask extends BaseApiTask {

    public ExpLoadTask(Context context) {
        super(context);
        setShowToast(false);
    }

    @Override
    protected Object doInBackground() {
        return fetchExp();
    }

    protected ApiResult fetchExp() {
        ApiResult result;
        try {
            HttpResponse response = new UserApi(context).getMyDetail(true, false);
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                JSONObject expJson = resultJson.getJSONObject("data").getJSONObject("user")
                        .getJSONObject("exp");
                result = ApiResult.of(0, null, new Exp(expJson));
            }
        } catch (Exception e) {
            // Any failure, including a profile without "exp", gives code 1.
            result = ApiResult.of(1);
        }
        return result;
    }
}
