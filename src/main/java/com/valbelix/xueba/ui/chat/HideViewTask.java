/*
 * Runnable that sets the chat screen's hint view to GONE, so it also stops taking layout space.
 */
package com.valbelix.xueba.ui.chat;

import android.view.View;

class HideViewTask implements Runnable {
    final ChatActivity activity;

    HideViewTask(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hintView.setVisibility(View.GONE);
    }
}
