/*
 * Runnable that reacts to a message's send result. On SUCCESS it schedules a notification through
 * EaseMobHelper, and on FAIL it shows a network-failure toast.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.chat.EMMessage;
import com.valbelix.lib.util.ToastHelper;

class MessageStatusRunnable implements Runnable {
    final ChatAdapter adapter;
    final EMMessage message;

    MessageStatusRunnable(ChatAdapter adapter, EMMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void run() {
        if (message.status == EMMessage.Status.SUCCESS) {
            EaseMobHelper.scheduleNotify(adapter.activity, message);
        } else if (message.status == EMMessage.Status.FAIL) {
            ToastHelper.show(adapter.activity, "发送失败，请检查网络连接");
        }
        // This refresh runs for every status, including ones still in progress, so the list is
        // redrawn each time this runs.
        adapter.notifyDataSetChanged();
    }
}
