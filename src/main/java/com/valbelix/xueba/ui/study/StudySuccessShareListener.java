/*
 * Callback for a share request made through ApiRequest. The result object is cast to ApiResult,
 * and its type field picks between two paths: a success toast plus submitting the study record, or
 * an error toast. onStart does nothing.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;

class StudySuccessShareListener implements ApiRequest.ResultCallback {
    final StudySuccessActivity activity;

    StudySuccessShareListener(StudySuccessActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        handleShareResult((ApiResult) result);
    }

    @Override
    public void onStart() {
    }

    public void handleShareResult(ApiResult result) {
        // Type 0 is the only value treated as success. Unlike the QQ share callback, success here
        // does not return to the main screen.
        if (result.type == 0) {
            ToastHelper.showToast(activity, activity.getString(R.string.qq_share_ok));
            activity.submitStudyRecord();
        } else {
            ToastHelper.showToast(activity, activity.getString(R.string.qq_share_error));
        }
    }
}
