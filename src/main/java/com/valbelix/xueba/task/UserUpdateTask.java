/*
 * Sends the User given to the constructor through UserApi.updateUser and maps the outcome to an
 * ApiResult. No response gives 6, and an error answer gives whatever parseResponse reports. An
 * accepted answer gives 0 after the flag is cleared, and any exception gives 1. No network check
 * is made before the request.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

/**
 * Uploads the locally edited profile. Only an accepted upload clears the "user_update" flag; a
 * refused nickname or signature comes back as type 7 (codes 1105, 1106, 1108).
 */
public class UserUpdateTask extends BaseApiTask {
    /**
     * The profile to upload, held by reference from the constructor, so its fields are read only
     * when the request is built in doInBackground.
     */
    private User user;

    public UserUpdateTask(Context context, User user) {
        super(context);
        this.user = user;
        setShowToast(false);
    }

    @Override
    protected Object doInBackground() {
        return uploadProfile();
    }

    protected ApiResult uploadProfile() {
        ApiResult result;
        try {
            HttpResponse response = new UserApi(context).updateUser(user);
            if (response == null) {
                return ApiResult.of(6);
            }
            JSONObject resultJson = response.asJSONObject();
            result = parseResponse(resultJson);
            if (result == null) {
                PreferenceHelper.getInstance(context).putBoolean("user_update", false);
                result = ApiResult.of(0);
            }
        } catch (Exception e) {
            // Any exception, a JSON parse failure included, gives 1 and leaves "user_update"
            // unchanged.
            result = ApiResult.of(1);
        }
        return result;
    }
}
