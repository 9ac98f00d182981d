/*
 * Fetches app ids from the study API and wraps the "data" object in a QqInfo, returned as the
 * payload of a type 0 result.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.entity.QqInfo;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class ProfileTask extends BaseApiTask {

    @Override
    protected Object doInBackground() {
        return fetchProfile();
    }

    public ProfileTask(Context context) {
        super(context);
        setShowMessage(true);
    }

    protected ApiResult fetchProfile() {
        // The null start is overwritten on every path below.
        ApiResult result = null;
        StudyApi api = new StudyApi(context);
        try {
            HttpResponse response = api.getAppIds();
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                // A missing "data" throws, which the catch turns into type 1.
                JSONObject object = resultJson.getJSONObject("data");
                QqInfo qq_info = new QqInfo(object);
                result = ApiResult.of(0, null, qq_info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }

}
