/*
 * API callback for a forum request on BaseForumActionActivity. onStart shows the activity's
 * progress dialog, creating it on first use. The result dismisses the dialog and reports the
 * outcome.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class CreateForumCallback implements ApiRequest.ResultCallback {
    final BaseForumActionActivity activity;

    CreateForumCallback(BaseForumActionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // The dialog is kept on the activity and reused by later requests.
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getString(R.string.http_requesting));
        }
        DialogUtils.showDialog(activity.progressDialog);
    }

    @Override
    public void onResult(Object result) {
        handleCreateForumResult((ApiResult) result);
    }

        /**
         * Type 0 calls the activity's onQuitStart and shows the add-forum toast. Type 1 shows the
         * request-failed toast. Any other type only dismisses the dialog.
         */
        public void handleCreateForumResult(ApiResult ret) {
                DialogUtils.dismissDialog(activity.progressDialog);
        if (ret.type == 0) {
                    activity.onQuitStart();
            ToastHelper.show(activity, R.string.circle_toast_add_forum);
        } else if (ret.type == 1) {
                    ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
