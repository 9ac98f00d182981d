/*
 * API callback for a ban or unban request from SubCommentListActivity. It shows the shared
 * progress dialog with the posting message, then dismisses it and toasts the outcome.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class ModerationCallback implements ApiRequest.ResultCallback {
    final SubCommentListActivity activity;
    /**
     * Value 1 reports a ban and value 2 an unban; any other value shows no success toast.
     */
    final int addAction;

    ModerationCallback(SubCommentListActivity activity, int addAction) {
        this.activity = activity;
        this.addAction = addAction;
    }

    @Override
    public void onStart() {
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
        }
        // The message is set each time because this dialog object is shared with the activity's
        // other request callbacks.
        activity.progressDialog.setMessage(activity.getString(R.string.circle_posting));
        DialogUtils.showDialog(activity.progressDialog);
    }

    @Override
    public void onResult(Object result) {
        handleModerationResult((ApiResult) result);
    }

        public void handleModerationResult(ApiResult ret) {
        DialogUtils.dismissDialog(activity.progressDialog);
        if (ret.type == 0) {
            // addAction chooses the toast only on type 0. Type 1 shows the failure toast whatever
            // the action was, and other types show nothing.
            switch (addAction) {
                case 1:
                    ToastHelper.show(activity, R.string.circle_toast_ban_user);
                    break;
                case 2:
                    ToastHelper.show(activity, R.string.circle_toast_unban_user);
                    break;
                default:
                    break;

            }
        } else if (ret.type == 1) {
            ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
