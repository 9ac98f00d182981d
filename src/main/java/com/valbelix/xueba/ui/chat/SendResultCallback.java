/*
 * Moves send results onto the UI thread with runOnUiThread, because the follow-up work touches
 * views. Success posts SendSuccessTask and an error posts SendFailureTask, and both read the
 * adapter, holder and message kept here.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.EMCallBack;
import com.easemob.chat.EMMessage;

class SendResultCallback implements EMCallBack {
    final ChatAdapter chatAdapter;
    final ChatAdapter.ViewHolder holder;
    final EMMessage message;

    SendResultCallback(ChatAdapter chatAdapter, ChatAdapter.ViewHolder viewHolder, EMMessage message) {
        this.chatAdapter = chatAdapter;
        this.holder = viewHolder;
        this.message = message;
    }

    @Override
    public void onSuccess() {
        chatAdapter.activity.runOnUiThread(
                new SendSuccessTask(this));
    }

    @Override
    public void onError(int code, String s) {
        chatAdapter.activity.runOnUiThread(
                new SendFailureTask(this));
    }

    @Override
    public void onProgress(int progress, String status) {

    }
}
