/*
 * Handles the request that deletes a question or a reply on the question detail screen. onStart
 * shows the activity's shared progress dialog, creating it on first use, and onResult hides it and
 * reports the outcome by toast. A null group stands for the question itself, so only that case
 * closes the screen.
 */
package com.valbelix.xueba.ui.qa;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class QuestionDetailDeleteCallback implements ApiRequest.ResultCallback<ApiResult> {

    final QuestionDetailActivity activity;

    final QaGroup group;

    QuestionDetailDeleteCallback(QuestionDetailActivity activity, QaGroup group) {
        this.activity = activity;
        this.group = group;
    }

    @Override
    public void onStart() {
        // Created once and stored on the activity so that later requests, including the like
        // callback, reuse the same dialog.
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog
                    .setMessage(activity.getString(R.string.circle_posting));
        }
        DialogUtils.showDialog(activity.progressDialog);
    }

    // 删除问题或者回复后的处理
    @Override
    public void onResult(ApiResult result) {
        DialogUtils.dismissDialog(activity.progressDialog);
        if (result.type == 0) {
            ToastHelper.show(activity, "删除成功");
            if (group == null) {
                activity.finish();
            }
        } else if (result.type == 1) {
            ToastHelper.show(activity, R.string.http_request_failed);
        }
    }

}
