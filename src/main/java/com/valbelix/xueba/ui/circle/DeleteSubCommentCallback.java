/*
 * API callback for a delete request from SubCommentListActivity. While the request runs, it shows
 * the activity's shared progress dialog with the posting message. Afterwards it dismisses the
 * dialog and toasts the result.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class DeleteSubCommentCallback implements ApiRequest.ResultCallback {
    final SubCommentListActivity activity;
    final SubComment comment;

    DeleteSubCommentCallback(SubCommentListActivity activity, SubComment comment) {
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    public void onStart() {
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
        }
        // The message is set on every start because the same dialog object is also used by the
        // moderation and send callbacks.
        activity.progressDialog.setMessage(activity.getString(R.string.circle_posting));
        DialogUtils.showDialog(activity.progressDialog);
    }

    @Override
    public void onResult(Object result) {
        handleDeleteResult((ApiResult) result);
    }

        public void handleDeleteResult(ApiResult ret) {
                DialogUtils.dismissDialog(activity.progressDialog);
        if (ret.type == 0) {
            ToastHelper.show(activity, "删除成功");
            // With a null comment, the activity finishes after a successful delete. With a
            // non-null comment, the screen stays open and no list item is removed here.
            if (comment == null) {
                activity.finish();
            }
        } else if (ret.type == 1) {
                    ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
