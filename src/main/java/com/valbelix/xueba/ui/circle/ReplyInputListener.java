/*
 * Takes a code entered in the verification dialog, stores it in the pending post request's extra
 * field and starts the post task again. Without a pending request it does nothing.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.view.VerifyCodeDialog;

class ReplyInputListener implements VerifyCodeDialog.VerifyCodeListener {

    final ReplyActivity owner;

    ReplyInputListener(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onCodeEntered(String code) {
        if (owner.postRequest != null) {
            owner.postRequest.extra = code;
            owner.startPostTask(owner.postRequest);
        }
    }

}
