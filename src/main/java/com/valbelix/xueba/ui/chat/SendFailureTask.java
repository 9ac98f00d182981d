/*
 * UI-thread step after a failed send: hides the row's sending cover, shows the failed icon, shows
 * a network-check toast and redraws the list.
 */
package com.valbelix.xueba.ui.chat;

import android.view.View;

import com.valbelix.lib.util.ToastHelper;

class SendFailureTask implements Runnable {
    final SendResultCallback parent;

    SendFailureTask(SendResultCallback parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        parent.holder.coverView.setVisibility(View.GONE);
        parent.holder.failedIcon.setVisibility(View.VISIBLE);
        ToastHelper.show(parent.chatAdapter.activity, "发送失败，请检查网络连接");
        parent.chatAdapter.notifyDataSetChanged();
    }
}
