/*
 * API callback for a forum request on BaseForumActionActivity. onStart shows the activity's
 * progress dialog, creating it once. The result dismisses the dialog and reports the outcome.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class DeleteForumCallback implements ApiRequest.ResultCallback {
    final BaseForumActionActivity activity;

    DeleteForumCallback(BaseForumActionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // The dialog lives on the activity, so it is shared with other request callbacks and built
        // only once.
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getString(R.string.http_requesting));
        }
        DialogUtils.showDialog(activity.progressDialog);
    }

    @Override
    public void onResult(Object result) {
        handleDeleteForumResult((ApiResult) result);
    }

        /**
         * Type 0 calls the activity's onJoinStart and shows the delete-forum toast. Type 1 shows
         * the request-failed toast. Other types only dismiss the dialog.
         */
        public void handleDeleteForumResult(ApiResult ret) {
                DialogUtils.dismissDialog(activity.progressDialog);
        if (ret.type == 0) {
                    activity.onJoinStart();
            ToastHelper.show(activity, R.string.circle_toast_delete_forum);
        } else if (ret.type == 1) {
                    ToastHelper.show(activity, R.string.http_request_failed);
        }
    }
}
