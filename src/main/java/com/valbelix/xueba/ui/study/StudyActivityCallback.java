/*
 * Answers a confirm dialog for StudyActivity: confirming adds the study shortcut through
 * ShortcutUtils, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ShortcutUtils;

class StudyActivityCallback implements DialogUtils.ConfirmListener {
    final StudyActivity activity;

    StudyActivityCallback(StudyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        ShortcutUtils.addStudyShortcut(activity);
    }

    @Override
    public void onCancel() {

    }

}
