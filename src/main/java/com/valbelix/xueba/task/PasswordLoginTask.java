/*
 * Sends a username and password through UserApi.awakeChat in the background step. It returns type
 * 0 when parseResponse gives null and otherwise passes the parsed result through.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

public class PasswordLoginTask extends BaseApiTask {
    String username;
    String password;
    
    public PasswordLoginTask(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
        setShowToast(false);
    }
    
    @Override
    protected ApiResult doInBackground() {
        return login();
    }
    
    protected ApiResult login() {
        UserApi api = new UserApi(context);
        ApiResult result = null;
        try {
            // There is no network or null check here. A null response throws on getJson and is
            // caught, giving type 1 after the stack trace is printed.
            result = parseResponse(api.awakeChat(username, password).getJson());
            if (result == null) {
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }
}
