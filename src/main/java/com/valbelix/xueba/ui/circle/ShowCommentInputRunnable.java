/*
 * Runnable that hides the tools layout, focuses the comment box and shows the soft keyboard for
 * it.
 */
package com.valbelix.xueba.ui.circle;

import android.view.View;

import com.valbelix.xueba.util.TextInputHelper;

class ShowCommentInputRunnable implements Runnable {
    final CommentListActivity activity;

    ShowCommentInputRunnable(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.toolsLayout.setVisibility(View.GONE);
        activity.contentEdit.requestFocus();
        TextInputHelper.showKeyboard(activity, activity.contentEdit);
    }
}
