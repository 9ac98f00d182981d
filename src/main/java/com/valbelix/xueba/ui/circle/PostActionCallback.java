/*
 * Applies the result of a moderation request on the post shown by the comment list. onStart shows
 * the shared progress dialog. On success, handleResponse sets the matching flag on the activity's
 * post and shows a toast, and the action code picks both the flag and its new value.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;

class PostActionCallback implements ApiRequest.ResultCallback {

    final FragmentCommentList owner;
    final int action;

    PostActionCallback(FragmentCommentList owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        // The dialog is created once per owner and then reused, and the message is set again on
        // every start.
        if (owner.progressDialog == null) {
            owner.progressDialog = new ProgressDialog(owner.context);
        }
        owner.progressDialog.setMessage(owner.getString(R.string.circle_posting));
        DialogUtils.showDialog(owner.progressDialog);
    }

    public void handleResponse(ApiResult result) {
        // The dialog is closed before any branch runs, so it goes away for every result type,
        // including types that neither branch handles.
        DialogUtils.dismissDialog(owner.progressDialog);
        if (result.type == 0) {
            // action codes: 1/2 elite on/off, 3/4 lock on/off, 5/6 top on/off
            switch (action) {
                case 1:
                    // The post may be null. In that case only the toast is shown and no flag
                    // changes.
                    if (owner.activity.post != null) {
                        owner.activity.post.isElite = true;
                        // updateHeader(true) redraws the header after the elite or top flag
                        // changes. Cases 3 and 4, which change the lock flag, do not call it.
                        owner.updateHeader(true);
                    }
                    ToastHelper.show(owner.context, R.string.circle_toast_add_elite);
                    break;
                case 2:
                    if (owner.activity.post != null) {
                        owner.activity.post.isElite = false;
                        owner.updateHeader(true);
                    }
                    ToastHelper.show(owner.context, R.string.circle_toast_delete_elite);
                    break;
                case 3:
                    if (owner.activity.post != null) {
                        owner.activity.post.isLocked = true;
                    }
                    ToastHelper.show(owner.context, R.string.circle_toast_lock_post);
                    break;
                case 4:
                    if (owner.activity.post != null) {
                        owner.activity.post.isLocked = false;
                    }
                    ToastHelper.show(owner.context, R.string.circle_toast_unlock_post);
                    break;
                case 5:
                    if (owner.activity.post != null) {
                        owner.activity.post.isTop = true;
                        owner.updateHeader(true);
                    }
                    ToastHelper.show(owner.context, R.string.circle_toast_add_top);
                    break;
                case 6:
                    if (owner.activity.post != null) {
                        owner.activity.post.isTop = false;
                        owner.updateHeader(true);
                    }
                    ToastHelper.show(owner.context, R.string.circle_toast_delete_top);
                    break;
                // An unknown action code closes the dialog without any toast.
                default:
                    break;
            }
        } else if (result.type == 1) {
            // On failure the post's flags stay unchanged.
            ToastHelper.show(owner.context, R.string.http_request_failed);
        }
    }
}
