/*
 * Posts a TextUpload as a comment through ForumApi, with captcha handling turned on in the
 * constructor. On success it returns a SubComment built from the reply's data object and the
 * upload's subject.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.loader.TextUpload;

import org.json.JSONObject;

public class SubCommentTask extends BaseApiTask {
    private TextUpload comment;
    
    public SubCommentTask(Context context, TextUpload comment) {
        super(context);
        this.comment = comment;
        setShowMessage(true);
        setCaptchaEnabled(true);
    }

    @Override
    protected ApiResult doInBackground() {
        return loadSubComment();
    }

    protected ApiResult loadSubComment() {
        ApiResult result = null;
        // With no network it returns type 2; a null response gives type 6 and any exception type
        // 1.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            result = ApiResult.of(2);
            return result;
        }
        ForumApi api = new ForumApi(context);
        try {
            HttpResponse response = api.addComment(comment);
            if (response == null) {
                result = ApiResult.of(6);
                return result;
            }

            JSONObject jsonObject = response.getJson();
            result = parseResponse(jsonObject);
            if (result == null) {
                // optJSONObject gives null when data is absent or is not an object. That case
                // still counts as success, type 0, with no payload.
                JSONObject object = jsonObject.optJSONObject("data");
                if (object != null) { // 回复成功
                    // The subject is parsed as a long: subject "42" gives 42, and a non-numeric
                    // subject throws NumberFormatException, which ends in type 1.
                    result = ApiResult.of(0, null,
                            new SubComment(object, Long.valueOf(comment.subject).longValue()));
                } else {
                    result = ApiResult.of(0);
                }
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }
}
