/*
 * Adds the given forum to, or removes it from, the user's forums through ForumApi. On success it
 * updates the local circle tables and sends a local FORUM_CHANGE broadcast. joinForum runs in the
 * background and maps the reply to a result. onResult writes to the database before calling the
 * base onResult, so local state changes before the base handling runs.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class ForumJoinTask extends BaseApiTask {
    private Forum forum;
    private int action;

    public ForumJoinTask(Context context, Forum forum, int action) {
        super(context);
        this.forum = forum;
        this.action = action;
        setShowToast(true);
        setShowMessage(true);
    }

    @Override
    protected ApiResult doInBackground() {
        return joinForum();
    }

    protected ApiResult joinForum() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ApiResult.of(2);
        }
        
        ForumApi api = new ForumApi(context);
        try {
            HttpResponse response = null;
            if (action == 1) {
                response = api.addUserForum(forum.forumId);
            } else {
                response = api.removeUserForum(forum.forumId);
            }

            // A null response gives type 6, which is distinct from the type 1 used for the other
            // failures.
            if (response == null) {
                return ApiResult.of(6);
            }

            JSONObject jsonObject = response.getJson();
            ApiResult result = parseResponse(jsonObject);

            if (result != null) {
                return result;
            }

            jsonObject = jsonObject.getJSONObject("data");
            // Only a data.result equal to true gives type 0. A missing key, a false value, or any
            // exception swallowed by the empty catch all fall through to type 1.
            if (!jsonObject.has("result")) {
                return ApiResult.of(1);
            }

            if (jsonObject.optBoolean("result")) {
                return ApiResult.of(0, null);
            }
        } catch (Exception e) {

        }

        return ApiResult.of(1);
    }

    @Override
    protected void onResult(ApiResult result) {
        if (result.type == 0) {
            // Joining sets localType to 1 on the forum, saves it with type 1, and calls
            // updateLocalType with 2 and the same forumId. Leaving calls updateLocalType with 1
            // and that id.
            if (action == 1) {
                forum.localType = 1;
                DaoProvider.getCircleDao(context).saveForum(
                        1, forum);
                DaoProvider.getCircleDao(context).updateLocalType(
                        2, forum.forumId);
            } else {
                DaoProvider.getCircleDao(context).updateLocalType(
                        1, forum.forumId);
            }
            Intent intent = new Intent("com.valbelix.xueba.action.br.FORUM_CHANGE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        super.onResult(result);
    }
}
