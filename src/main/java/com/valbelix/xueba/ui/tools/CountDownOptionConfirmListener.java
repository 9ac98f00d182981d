/*
 * Answers the countdown editor's exit prompt: confirming runs onBtnOk, and cancelling closes the
 * editor directly.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.util.DialogUtils;

class CountDownOptionConfirmListener implements DialogUtils.ConfirmListener {
    final CountDownOptionActivity activity;

    CountDownOptionConfirmListener(CountDownOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.onBtnOk();
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
