/*
 * Answers the prompt about unsaved changes: confirming runs the editor's OK handler, and
 * cancelling closes the editor directly without going through onBtnOk.
 */
package com.valbelix.xueba.ui.tools;

import com.valbelix.xueba.util.DialogUtils;

class AlarmOptionSaveConfirmListener implements DialogUtils.ConfirmListener {
    final AlarmOptionActivity activity;

    AlarmOptionSaveConfirmListener(AlarmOptionActivity activity) {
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
