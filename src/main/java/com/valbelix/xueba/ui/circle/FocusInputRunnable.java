/*
 * Runnable that hides the emotion picker, focuses the reply box and shows the soft keyboard for
 * it, in that order.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.TextInputHelper;

class FocusInputRunnable implements Runnable {
    final SubCommentListActivity activity;

    FocusInputRunnable(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.emotionPicker.hide();
        activity.replyEdit.requestFocus();
        TextInputHelper.showKeyboard(activity, activity.replyEdit);
    }
}
