/*
 * Hides the emotion picker, focuses the edit text and then opens the soft keyboard on it, in this
 * order, when run.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.TextInputHelper;

class ReplyShowKeyboardRunnable implements Runnable {

    final ReplyActivity owner;

    ReplyShowKeyboardRunnable(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.emotionPicker.hide();
        owner.editText.requestFocus();
        TextInputHelper.showKeyboard(owner, owner.editText);
    }
}
