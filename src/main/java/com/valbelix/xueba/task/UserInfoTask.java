/*
 * Requests the signed-in user's details, passing both constructor flags straight to getMyDetail,
 * and returns the parsed data.user as a User payload. Nothing is stored locally here.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class UserInfoTask extends BaseApiTask {
    
    /**
     * Fixed at construction and reused on every run.
     */
    private boolean forceRefresh, withDetail;

    @Override
    protected Object doInBackground() {
        return fetchUserInfo();
    }

    public UserInfoTask(Context context, boolean forceRefresh, boolean withDetail) {
        super(context);
        this.forceRefresh = forceRefresh;
        this.withDetail = withDetail;
    }
    
    protected ApiResult fetchUserInfo() {
        ApiResult result;
        try {
            UserApi api = new UserApi(context);
            HttpResponse response = api.getMyDetail(forceRefresh, withDetail);
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                JSONObject dataJson = resultJson.getJSONObject("data");
                // Both "data" and "user" must exist; a missing one throws and gives type 1, as
                // does any other failure, with no logging.
                JSONObject userJson = dataJson.getJSONObject("user");
                User user = new User(userJson);
                
                result = ApiResult.of(0, null, user);
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }
}
