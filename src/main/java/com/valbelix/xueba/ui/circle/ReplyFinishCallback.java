/*
 * Confirm listener for ReplyActivity: confirming finishes the activity, and cancelling leaves it
 * open with its content untouched.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.DialogUtils;

class ReplyFinishCallback implements DialogUtils.ConfirmListener {

    final ReplyActivity owner;

    ReplyFinishCallback(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm() {
        owner.finish();
    }

    @Override
    public void onCancel() {
    }
}
