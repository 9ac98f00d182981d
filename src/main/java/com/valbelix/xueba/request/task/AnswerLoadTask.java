/*
 * Sends a thank request for one answer in a discussion through QuestionApi and wraps the
 * discussion object it returns as an Answer. doInBackground hands the work to fetchAnswer, whose
 * ApiResult goes back to BaseApiTask, and the two ids set in the constructor are its only inputs.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

/**
 * 提交答案感谢
 */
public class AnswerLoadTask extends BaseApiTask {
    private long discussionId;
    private long answerId;

    public AnswerLoadTask(Context context, long discussionId, long answerId) {
        super(context);
        this.discussionId = discussionId;
        this.answerId = answerId;
        this.setShowMessage(true);
    }

    @Override
    protected Object doInBackground() {
        return fetchAnswer();
    }

    protected ApiResult fetchAnswer() {
        ApiResult result = null;
        QuestionApi api = new QuestionApi(context);
        try {
            HttpResponse response = api.thankAnswer(discussionId, answerId);
            // A null response yields code 1 at once, with no parsing.
            if (response == null) {
                result = ApiResult.of(1);
                return result;
            }

            JSONObject json = response.toJson();
            // When parseResponse returns a non-null result, it is returned as it is. Only null
            // lets the code read data.discussion, and a missing key throws into the catch, which
            // also gives code 1.
            result = parseResponse(json);
            if (result == null) {
                Answer answer = new Answer(json.getJSONObject("data").getJSONObject("discussion"));
                // The Answer travels as the third argument of a code 0 result.
                result = ApiResult.of(0, null, answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }
}
