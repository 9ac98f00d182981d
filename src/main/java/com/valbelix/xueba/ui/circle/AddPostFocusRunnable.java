/*
 * Hides the owner's emotion view, focuses its content input and then opens the soft keyboard on
 * that input, in this order, when run.
 */
package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.util.TextInputHelper;

class AddPostFocusRunnable implements Runnable {
    final AddPostActivity owner;

    AddPostFocusRunnable(AddPostActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.emotionView.hide();
        owner.contentInput.requestFocus();
        TextInputHelper.showKeyboard(owner, owner.contentInput);
    }
}
