/*
 * Handles the first load of comments and answers on the question detail screen: on success it
 * updates reply visibility, replaces the adapter contents with the returned list and the question,
 * then updates the hint.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class QuestionDetailLoadCallback implements ApiRequest.ResultCallback<ApiResult> {

    final QuestionDetailActivity activity;

    QuestionDetailLoadCallback(QuestionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {

    }

    // 处理读取批评和回答的结果
    @Override
    public void onResult(ApiResult result) {
        activity.pullListView.j();
        if (result.type == 0) {
            activity.updateReplyVisibility();
            activity.adapter.refresh((List) result.data, activity.question);
            activity.updateHint();
        } else if (result.type == 1) {
            ToastHelper.show(activity, R.string.http_request_failed);
        }
    }

}
