/*
 * Handles the reply submit request. onStart shows a progress dialog. handleResponse closes it,
 * acts on the result type and logs one analytics event whose params record the outcome.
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

import java.util.HashMap;

class ReplySubmitCallback implements ApiRequest.ResultCallback {

    final ReplyActivity owner;

    ReplySubmitCallback(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        handleResponse((ApiResult) data);
    }

    @Override
    public void onStart() {
        // The message is set only when the dialog is first created, so a dialog that already
        // exists on the owner keeps its current text.
        if (owner.progressDialog == null) {
            owner.progressDialog = new ProgressDialog(owner);
            owner.progressDialog.setMessage(owner
                    .getString(R.string.circle_posting));
        }
        DialogUtils.showDialog(owner.progressDialog);
    }

    public void handleResponse(ApiResult result) {
        DialogUtils.dismissDialog(owner.progressDialog);
        HashMap<String, String> params = new HashMap<String, String>();
        if (result.type == 0) {
            ToastHelper.show(owner, R.string.http_send_ok);
            params.put("状态", "成功");
            // A separate event is logged only when users were selected, and the selection is then
            // cleared.
            if (owner.selectedUsers != null
                    && owner.selectedUsers.size() > 0) {
                Analytics.onEvent(owner, "action_at");
                owner.selectedUsers.clear();
            }
            owner.finish();
            // sendPostTask is cleared on success and on type 1, but not for types 4 and 5, which
            // open the tip dialog with the returned code instead.
            owner.sendPostTask = null;
        } else if (1 == result.type) {
            params.put("状态", "失败");
            ToastHelper.show(owner, R.string.http_send_failed);
            owner.sendPostTask = null;
        } else if (result.type == 4 || result.type == 5) {
            // 4: verification code required, 5: wrong verification code
            if (result.type == 5 && !TextUtils.isEmpty(result.message)) {
                ToastHelper.show(owner, result.message);
            }
            if (result.type == 4) {
                params.put("状态", "输入验证码");
            }
            if (result.type == 5) {
                params.put("状态", "验证码错误");
            }
            String code = (String) result.data;
            owner.showTipDialog(code);
        } else if (result.type == 3) {
            // Type 3 only records the server message in the params and shows no toast.
            params.put("状态", "（服务器）" + result.message);
        }
        // This is set for every type, including types that match no branch, so the logged event
        // always carries this key.
        params.put("图", "无图");
        Analytics.onEvent(owner, "click_add_comment", params);
    }
}
