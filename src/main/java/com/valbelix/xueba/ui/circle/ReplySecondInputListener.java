/*
 * Takes a code entered in the verification dialog, stores it in the pending comment request's
 * extra field and starts the comment task again. Without a pending request it does nothing.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.view.VerifyCodeDialog;

class ReplySecondInputListener implements VerifyCodeDialog.VerifyCodeListener {

    final ReplyActivity owner;

    ReplySecondInputListener(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onCodeEntered(String code) {
        if (owner.commentRequest != null) {
            owner.commentRequest.extra = code;
            owner.startCommentTask(owner.commentRequest);
        }
    }

}
