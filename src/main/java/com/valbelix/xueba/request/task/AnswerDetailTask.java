/*
 * Sends an adopt request for one answer id through QuestionApi in the background step. On success
 * it wraps the data.discussion object of the reply in an Answer and uses that as the result
 * payload. onResult runs after the base handling and records a qa_adopt analytics event whose
 * status entry depends on the result. For type 0 or code 7122 it also schedules an UPDATE_EXP
 * action with UpdateDataService ten seconds later.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.entity.circle.Answer;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.service.UpdateDataService;

import java.util.HashMap;

import org.json.JSONObject;

public class AnswerDetailTask extends BaseApiTask {
    private String answerId;

    public AnswerDetailTask(Context context, String answerId) {
        super(context);
        this.answerId = answerId;
        setShowMessage(true);
    }

    @Override
    protected ApiResult doInBackground() {
        return loadAnswer();
    }

    protected ApiResult loadAnswer() {
        QuestionApi api = new QuestionApi(context);
        ApiResult result = null;
        try {
            // A null response gives type 1. A non-null result from parseResponse is returned
            // unchanged, and data.discussion is read only when it returns null.
            HttpResponse response = api.adoptAnswer(answerId);
            if (response == null) {
                result = ApiResult.of(1);
                return result;
            }

            JSONObject jsonObject = response.getJson();
            result = parseResponse(jsonObject);
            if (result == null) {
                JSONObject object = jsonObject.getJSONObject("data")
                        .getJSONObject("discussion");
                result = ApiResult.of(0, null, new Answer(
                        object));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ApiResult.of(1);
        }
        return result;
    }

    @Override
    protected void onResult(ApiResult result) {
        super.onResult(result);
        HashMap<String, String> params = new HashMap<String, String>();
        // When both type 0 and code 7122 hold, the second put replaces the first status value. The
        // 10 * 1000 ms offset puts the scheduled action 10 s after now.
        if (result.type == 0
                || result.code == 7122) {
            if (result.type == 0) {
                params.put("状态", "成功");
            }
            if (result.code == 7122) {
                params.put("状态", "已采纳");
            }
            UpdateDataService.scheduleAction(context,
                    "com.valbelix.xueba.action.UPDATE_EXP",
                    System.currentTimeMillis() + 10 * 1000);
        }
        if (result.type == 1) {
            params.put("状态", "失败");
        }
        // The event is sent for every result, with an empty map when the type is neither 0 nor 1
        // and the code is not 7122.
        Analytics.trackEvent(context, "qa_adopt", params);
    }
}
