package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.view.VerifyCodeDialog;

    /**
     * Resends the pending sub-comment with the entered captcha code in its extra field. Does
     * nothing once the request was cleared.
     */
    class ReplyEditCallback implements VerifyCodeDialog.VerifyCodeListener {
        final SubCommentListActivity activity;

        ReplyEditCallback(SubCommentListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCodeEntered(String value) {
            if (activity.commentRequest != null) {
                activity.commentRequest.extra = value;
                activity.sendComment(activity.commentRequest);
            }
        }
    }
