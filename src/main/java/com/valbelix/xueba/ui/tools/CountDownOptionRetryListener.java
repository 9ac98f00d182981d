/*
 * Confirming calls the activity's deleteLesson, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.util.DialogUtils;

class CountDownOptionRetryListener implements DialogUtils.ConfirmListener {
    final CountDownOptionActivity activity;

    CountDownOptionRetryListener(CountDownOptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.deleteLesson();
    }

    @Override
    public void onCancel() {

    }
}
