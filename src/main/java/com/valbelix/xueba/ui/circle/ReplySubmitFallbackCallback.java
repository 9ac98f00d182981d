/*
 * Same submit flow as ReplySubmitCallback but for the comment request. The dialog is shown and
 * closed in the same way, success and failure clear commentRequest, and types 4 and 5 open
 * showConfirmDialog. No outcome event is logged.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class ReplySubmitFallbackCallback implements ApiRequest.ResultCallback {


    final ReplyActivity owner;

    ReplySubmitFallbackCallback(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        // This uses the owner's progressDialog field, the same one ReplySubmitCallback uses, so
        // whichever callback starts first creates the dialog and sets its message.
        if (owner.progressDialog == null) {
            owner.progressDialog = new ProgressDialog(owner);
            owner.progressDialog.setMessage(owner
                    .getString(R.string.circle_posting));
        }
        DialogUtils.showDialog(owner.progressDialog);
    }

    public void handleResponse(ApiResult result) {
        DialogUtils.dismissDialog(owner.progressDialog);
        if (result.type == 0) {
            ToastHelper.show(owner, R.string.http_send_ok);
            if (owner.selectedUsers != null
                    && owner.selectedUsers.size() > 0) {
                Analytics.onEvent(owner, "action_at");
                owner.selectedUsers.clear();
            }
            owner.finish();
            // commentRequest is kept for types 4 and 5, which ReplySecondInputListener needs in
            // order to add an entered code and resend.
            owner.commentRequest = null;
        } else if (1 == result.type) {
            ToastHelper.show(owner, R.string.http_send_failed);
            owner.commentRequest = null;
        } else if (result.type == 4 || result.type == 5) {
            if (result.type == 5 && !TextUtils.isEmpty(result.message)) {
                ToastHelper.show(owner, result.message);
            }
            // Type 3 and any other unhandled type close the dialog and do nothing else.
            String code = (String) result.data;
            owner.showConfirmDialog(code);
        }
    }
}
