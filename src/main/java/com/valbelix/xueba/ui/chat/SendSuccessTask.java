/*
 * UI-thread step after a successful send: hides the row's sending cover, schedules the ten-second
 * delayed notice for the message and redraws the list.
 */
package com.valbelix.xueba.ui.chat;

import android.view.View;

class SendSuccessTask implements Runnable {
    final SendResultCallback parent;

    SendSuccessTask(SendResultCallback parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        parent.holder.coverView.setVisibility(View.GONE);
        EaseMobHelper.scheduleNotify(parent.chatAdapter.activity, parent.message);
        parent.chatAdapter.notifyDataSetChanged();
    }
}
