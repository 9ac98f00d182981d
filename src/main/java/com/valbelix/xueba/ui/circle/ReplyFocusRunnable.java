/*
 * Focuses the reply edit text and then shows the soft keyboard for it. Focus is requested before
 * the keyboard is shown.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.TextInputHelper;

class ReplyFocusRunnable implements Runnable {

    final ReplyActivity owner;

    ReplyFocusRunnable(ReplyActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.editText.requestFocus();
        TextInputHelper.showKeyboard(owner, owner.editText);
    }
}
