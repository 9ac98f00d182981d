/*
 * Handles a follow-up page of comments or answers: pulling is disabled while the request runs so
 * no second refresh can start, and a successful list is appended to the adapter.
 */
package com.valbelix.xueba.ui.qa;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class QuestionDetailRefreshCallback implements ApiRequest.ResultCallback<ApiResult> {

    final QuestionDetailActivity activity;

    QuestionDetailRefreshCallback(QuestionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    // 处理刷新批评或者回答的结果
    @Override
    public void onResult(ApiResult result) {
        // Pulling is re-enabled before the result is checked, so it comes back after a failure
        // too.
        activity.pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        if (result.type == 0) {
            activity.adapter.addItems((List) result.data);
        } else if (result.type == 1) {
            ToastHelper.show(activity, R.string.http_request_failed);
        }
    }

}
