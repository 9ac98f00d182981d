/*
 * API callback for posting a sub-comment from SubCommentListActivity. onStart shows the shared
 * progress dialog. The result dismisses it, and a success updates the list and resets the reply
 * box. Types 4 and 5 reopen the captcha dialog, and every result records an analytics event.
 * commentRequest is cleared on success or failure but kept for types 4 and 5, so it can be resent
 * with the code.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.text.TextUtils;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.circle.SubComment;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.TextInputHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SendSubCommentCallback implements ApiRequest.ResultCallback {
    final SubCommentListActivity activity;

    SendSubCommentCallback(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        if (activity.progressDialog == null) {
            activity.progressDialog = new ProgressDialog(activity);
        }
        activity.progressDialog.setMessage(activity.getString(R.string.circle_posting));
        DialogUtils.showDialog(activity.progressDialog);
    }

    @Override
    public void onResult(Object result) {
        handleSendResult((ApiResult) result);
    }

            public void handleSendResult(ApiResult ret) {
                DialogUtils.dismissDialog(activity.progressDialog);
        // Holds the status entry for the analytics event; the map stays empty for result types
        // without a branch.
        Map<String, Object> map = new HashMap<String, Object>();
        if (ret.type == 0) {
            map.put("状态", "成功");
            ToastHelper.show(activity, R.string.http_send_ok);
            // The new item is appended only when the adapter already holds at least subCommentNum
            // items. For example, with 5 of 8 loaded it is skipped, so it is not placed ahead of
            // pages that are not yet loaded.
            if (activity.comment.subCommentNum <= activity.adapter.getCount()) {
                if (ret.data != null) {
                    List<SubComment> list = new ArrayList<SubComment>(1);
                    list.add((SubComment) ret.data);
                    activity.adapter.addItems(list);
                }
            }

            // 清空评论
            activity.replyEdit.setText("");
            activity.replyEdit.clearFocus();
            activity.replyEdit.setTag(null);
            TextInputHelper.hideKeyboard(activity, activity.replyEdit);

            // 关闭表情工具栏
            activity.emotionPicker.hide();

            // The at-mention event is tracked once for each send that had mentions, then the list
            // is emptied.
            if (activity.mentionedUsers != null && activity.mentionedUsers.size() > 0) {
                Analytics.track(activity, "action_at");
                activity.mentionedUsers.clear();
            }
            activity.commentRequest = null;
        } else if (1 == ret.type) {
            map.put("状态", "失败");
                    ToastHelper.show(activity, R.string.http_send_failed);
            activity.commentRequest = null;
        } else if (ret.type == 4 || ret.type == 5) {
            // 需要输入验证码或验证码错误
            if (ret.type == 4) {
                map.put("状态", "输入验证码");
            }
            if (ret.type == 5) {
                map.put("状态", "验证码错误");
            }
            if (ret.type == 5 && !TextUtils.isEmpty(ret.message)) {
                ToastHelper.show(activity, ret.message);
            }
            // ret.data is cast to a String for the captcha dialog, and commentRequest stays set
            // for the resend.
            activity.showTextDialog((String) ret.data);
        } else if (ret.type == 3) {
            // Type 3 records the server's message but shows no toast.
            map.put("状态", "（服务器）" + ret.message);
        }
        Analytics.track(activity, "click_add_sub_comment", map);
    }
}
