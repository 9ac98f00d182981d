/*
 * Confirm-dialog listener for the question list; confirming adds a question-and-answer shortcut
 * through ShortcutUtils, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.qa;

import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ShortcutUtils;

class QuestionListShareListener implements DialogUtils.ConfirmListener {
    final QuestionListActivity activity;

    QuestionListShareListener(QuestionListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        ShortcutUtils.addQaShortcut(activity);
    }

    @Override
    public void onCancel() {
    }
}
