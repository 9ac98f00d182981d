/*
 * Confirm handler for a dialog on the studying screen. Confirming calls the activity's
 * finishStudy, and cancel leaves everything as it is.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.util.DialogUtils;

class StudyingDialogListener implements DialogUtils.ConfirmListener {
    final StudyingActivity activity;

    StudyingDialogListener(StudyingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        activity.finishStudy();
    }
}
