/*
 * On any touch, if the emotion picker is showing, focuses the edit text and hides the picker.
 * Returning false lets the touched view still handle the event itself.
 */
package com.valbelix.xueba.ui.circle;

import android.view.MotionEvent;
import android.view.View;

class ReplyTouchListener implements View.OnTouchListener {

    final ReplyActivity owner;

    ReplyTouchListener(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (owner.emotionPicker.getVisibility() == View.VISIBLE) {
            owner.editText.requestFocus();
            owner.emotionPicker.hide();
        }
        return false;
    }
}
