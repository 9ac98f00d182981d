package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.view.VerifyCodeDialog;

class CommentTextCallback implements VerifyCodeDialog.VerifyCodeListener {
    final CommentListActivity activity;

    CommentTextCallback(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCodeEntered(String value) {
        // Resends the pending comment with the entered captcha code in its extra field. Does
        // nothing once it is null.
        if (activity.pendingComment != null) {
            activity.pendingComment.extra = value;
            activity.startSend(activity.pendingComment);
        }
    }
}
