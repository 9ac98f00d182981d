/*
 * Touch listener for the chat screen: when the emotion picker is showing, a touch moves focus back
 * to the input field and hides the picker.
 */
package com.valbelix.xueba.ui.chat;

import android.view.MotionEvent;
import android.view.View;

class ChatTouchListener implements View.OnTouchListener {
    final ChatActivity activity;

    ChatTouchListener(ChatActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (activity.emotionPicker.getVisibility() == View.VISIBLE) {
            activity.inputEdit.requestFocus();
            activity.emotionPicker.hide();
        }
        // Returning false leaves the touch unconsumed, so the touched view still handles it as
        // usual.
        return false;
    }
}
