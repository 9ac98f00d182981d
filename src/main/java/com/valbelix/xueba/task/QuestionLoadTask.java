/*
 * Adds or removes a like on one id through PhotoApi, chosen by the load type, and returns an
 * ApiResult with no payload.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.lib.net.NetworkUtils;

public class QuestionLoadTask extends BaseApiTask {
    private long questionId;
    private int questionType;
    public QuestionLoadTask(Context context, long questionId, int loadType) {
        super(context);
        setShowMessage(true);
        this.questionId = questionId;
        // The loadType argument is stored as questionType. A value of 1 adds the like, and any
        // other value deletes it.
        this.questionType = loadType;
    }

    @Override
    protected ApiResult doInBackground() {
        return loadQuestion();
    }

    protected ApiResult loadQuestion() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return ApiResult.of(2);
        }
        PhotoApi api = new PhotoApi(context);
        ApiResult result = null;
        try {
            HttpResponse response = null;
            if (questionType == 1) {
                response = api.addLike(String.valueOf(questionId));
            } else {
                response = api.deleteLike(String.valueOf(questionId));
            }
            // With no network, type 2 was already returned above. A null response throws here and
            // is caught as type 1, and a null parseResponse result becomes type 0.
            result = parseResponse(response.getJson());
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
