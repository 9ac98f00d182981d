/*
 * Send callback that sends the same message again through EMChatManager when the first send
 * succeeds; on error it only refreshes the message's row. Progress is ignored.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

class SendCallback implements EMCallBack {
    final ChatAdapter chatAdapter;
    final EMMessage message;
    final ChatAdapter.ViewHolder holder;

    SendCallback(ChatAdapter chatAdapter, EMMessage message, ChatAdapter.ViewHolder holder) {
        this.chatAdapter = chatAdapter;
        this.message = message;
        this.holder = holder;
    }

    @Override
    public void onSuccess() {
        // The second send reports to ResendCallback, which reads this object's adapter, message
        // and holder.
        EMChatManager.getInstance().sendMessage(this.message, new ResendCallback(this));
    }

    @Override
    public void onError(int code, String message) {
        this.chatAdapter.notifyMessageChanged(this.message, this.holder);
    }

    @Override
    public void onProgress(int progress, String status) {

    }
}
