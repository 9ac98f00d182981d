package com.valbelix.xueba.ui.chat;

import com.easemob.EMCallBack;

/**
 * Chat login callback of the chat screen: once logged in, binds the conversation on the main
 * thread (RefreshChatTask).
 */
class ChatHost implements EMCallBack {
    final ChatActivity activity;

    ChatHost(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new RefreshChatTask(this));
    }

    @Override
    public void onError(int code, String message) {
    }

    @Override
    public void onProgress(int progress, String status) {
    }
}
