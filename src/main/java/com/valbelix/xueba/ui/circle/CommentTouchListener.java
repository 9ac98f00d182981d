/*
 * Touch listener for a CommentListActivity. On any touch, an open emotion panel is replaced by
 * focus on the comment box, and the tools layout is hidden.
 */
package com.valbelix.xueba.ui.circle;

import android.view.MotionEvent;
import android.view.View;

class CommentTouchListener implements View.OnTouchListener {
    final CommentListActivity activity;

    CommentTouchListener(CommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.emotionView.getVisibility() == View.VISIBLE) {
            activity.contentEdit.requestFocus();
            activity.emotionView.hide();
        }
        // 关闭其他附加功能
        activity.toolsLayout.setVisibility(View.GONE);
        // Returning false leaves the event unconsumed, so the touched view still handles it.
        return false;
    }
}
