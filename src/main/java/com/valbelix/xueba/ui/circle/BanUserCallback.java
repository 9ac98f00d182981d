/*
 * Reports the outcome of a ban or unban request made from the comment list. onStart shows a
 * progress dialog held by the owner, and handleResponse closes it and then picks a toast from the
 * result type and from the action code given at construction.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class BanUserCallback implements ApiRequest.ResultCallback {

    final FragmentCommentList owner;
    final int action;

    BanUserCallback(FragmentCommentList owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        // The dialog is created once per owner and then reused, and PostActionCallback uses the
        // same field. The message is set again on every start.
        if (owner.progressDialog == null) {
            owner.progressDialog = new ProgressDialog(owner.context);
        }
        owner.progressDialog.setMessage(owner.getString(R.string.circle_posting));
        DialogUtils.showDialog(owner.progressDialog);
    }

    public void handleResponse(ApiResult result) {
        DialogUtils.dismissDialog(owner.progressDialog);
        // Type 0 shows a toast that depends on the action, and type 1 shows the failure toast. Any
        // other type only closes the dialog.
        if (result.type == 0) {
            // action codes: 1 ban, 2 unban
            switch (action) {
                case 1:
                    ToastHelper.show(owner.context, R.string.circle_toast_ban_user);
                    break;
                case 2:
                    ToastHelper.show(owner.context, R.string.circle_toast_unban_user);
                    break;
                default:
                    break;
            }
        } else if (result.type == 1) {
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
