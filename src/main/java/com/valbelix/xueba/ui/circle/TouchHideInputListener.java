/*
 * Touch listener that hides the emotion picker when it is showing and gives focus back to the
 * reply box. It returns false so the touched view still handles the event.
 */
package com.valbelix.xueba.ui.circle;

import android.view.MotionEvent;
import android.view.View;

class TouchHideInputListener implements View.OnTouchListener {
    final SubCommentListActivity activity;

    TouchHideInputListener(SubCommentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.emotionPicker.getVisibility() == View.VISIBLE) {
            activity.replyEdit.requestFocus();
            activity.emotionPicker.hide();
        }
        return false;
    }
}
