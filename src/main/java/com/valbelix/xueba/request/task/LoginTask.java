/*
 * Sends the username and password through ForumApi.reportPost and returns only a status code.
 * fetchLogin checks the network first and gives code 2 when offline. After that it gives code 6
 * for a null response, code 1 for any exception, parseResponse's own result when that is non-null,
 * and code 0 otherwise.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class LoginTask extends BaseApiTask {
    /**
     * Both fields are public and mutable, so callers can change the credentials after
     * construction, up until fetchLogin reads them.
     */
    public String username;
    public String password;

    /**
     * @param username 帐号
     * @param password 密码
     */
    public LoginTask(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;

        this.setShowMessage(true);
    }

    @Override
    protected Object doInBackground() {
        return fetchLogin();
    }

    protected ApiResult fetchLogin() {
        ApiResult result = null;
        if (!NetworkUtils.isNetworkAvailable(context)) {
            result = ApiResult.of(2);
            return result;
        }

        ForumApi api = new ForumApi(context);
        try {
            HttpResponse response = api.reportPost(username, password);
            // A null response is kept apart from exceptions: it yields code 6, not code 1.
            if (response == null) {
                result = ApiResult.of(6);
                return result;
            }

            JSONObject data = response.toJson();
            result = parseResponse(data);
            if (result == null) {
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }
}
