package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.view.VerifyCodeDialog;

class CommentTextCallback implements VerifyCodeDialog.VerifyCodeListener {
    final CommentListActivity activity;

    CommentTextCallback(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCodeEntered(String value) {
        // Resends the pending comment with the entered value as its content. Does nothing once it
        // is null.
        if (activity.pendingComment != null) {
            activity.pendingComment.content = value;
            activity.startSend(activity.pendingComment);
        }
    }
}
