/*
 * Confirm dialog listener that starts study again through StudyActivity.startStudy() on confirm;
 * cancel does nothing.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.util.DialogUtils;

class StudyRetryCallback implements DialogUtils.ConfirmListener {
    final StudyActivity activity;

    StudyRetryCallback(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.startStudy();
    }

    @Override
    public void onCancel() {

    }

}
