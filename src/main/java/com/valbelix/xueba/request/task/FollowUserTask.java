/*
 * Follows or unfollows one user through UserApi, depending on action, and returns the
 * data.follow_me boolean of the reply as the payload. When the context is an Activity,
 * onPreExecute shows a progress dialog before the request. doInBackground then runs followUser.
 * onResult logs an action_follow analytics event for type 0 and dismisses the dialog, so the
 * progressDialog field is shared between the pre-execute and result steps.
 */
package com.valbelix.xueba.request.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.util.DialogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class FollowUserTask extends BaseApiTask {
    /**
     * A value of 1 means follow. Every other value takes the unfollow path in the request, the
     * dialog text and the analytics value.
     */
    private int action = 1;
    private String userId;
    private ProgressDialog progressDialog;

    public FollowUserTask(Context context, int action, String userId) {
        super(context);
        this.action = action;
        this.userId = userId;
        setShowMessage(true);
    }

    @Override
    protected ApiResult doInBackground() {
        return followUser();
    }

    protected ApiResult followUser() {
        ApiResult result = null;
        try {
            UserApi api = new UserApi(context);
            HttpResponse response = null;
            if (action == 1) {
                response = api.followUser(userId);
            } else {
                response = api.unfollowUser(userId);
            }

            // A null response gives type 1. A null parseResponse result is success, and if the
            // data or follow_me key is missing, the read throws into the catch, which also gives
            // type 1.
            if (response == null) {
                result = ApiResult.of(1);
                return result;
            }

            JSONObject jsonObject = response.getJson();
            result = parseResponse(jsonObject);
            if (result == null) {
                result = ApiResult.of(0, null, jsonObject.getJSONObject("data").getBoolean("follow_me"));
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (context instanceof Activity) {
            // An existing dialog is reused and only its message is set again.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
            }
            if (action == 1) {
                progressDialog
                        .setMessage(context.getString(R.string.user_following_progress));
            } else {
                progressDialog
                        .setMessage(context.getString(R.string.user_unfollow_progress));
            }
            DialogUtils.showDialog(progressDialog);
        }
    }

    @Override
    protected void onResult(ApiResult result) {
        super.onResult(result);
        if (result != null && result.type == 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            if (action == 1) {
                values.put("action", "关注");
            } else {
                values.put("action", "取关");
            }

            Analytics.trackEvent(context, "action_follow", values);
        }
        // The dismiss runs for every result, after the base handling and the analytics step.
        DialogUtils.dismissDialog(progressDialog);
    }
}
