/*
 * Handles the report request on the question detail screen: it shows the activity's shared
 * progress dialog while the request runs, then dismisses it and toasts success on type 0 or a
 * request failure on type 1.
 */
package com.valbelix.xueba.ui.qa;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailReportCallback implements ApiRequest.ResultCallback<ApiResult> {

    final QuestionDetailActivity activity;

    QuestionDetailReportCallback(QuestionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // Lazily creates the dialog and keeps it on the activity, where the delete and like
        // callbacks also use it.
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity
                    .getString(R.string.circle_posting));
        }
        DialogUtils.showDialog(activity.progressDialog);
    }

    // 处理举报的返回结果
    @Override
    public void onResult(ApiResult result) {
        DialogUtils.dismissDialog(activity.progressDialog);
        if (result.type == 0) {
            ToastHelper.show(activity, "举报成功");
        } else if (result.type == 1) {
            ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
