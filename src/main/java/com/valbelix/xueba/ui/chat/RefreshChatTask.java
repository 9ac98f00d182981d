/*
 * Runnable that brings the chat screen up to date through host.activity. It fetches the
 * conversation and builds the adapter on first use, scrolls to the last message, copies the
 * session's draft into the input and applies the user's nickname to the title and adapter.
 */
package com.valbelix.xueba.ui.chat;

import android.text.TextUtils;

import com.easemob.chat.EMChatManager;

class RefreshChatTask implements Runnable {
    final ChatHost host;

    RefreshChatTask(ChatHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host.activity.conversation == null) {
            // Only this first fetch clears the conversation's unread count; later runs leave it
            // unchanged.
            host.activity.conversation = EMChatManager.getInstance().getConversation(host.activity.easemobId);
            host.activity.conversation.resetUnsetMsgCount();
        }
        if (host.activity.adapter == null) {
            host.activity.adapter = new ChatAdapter(host.activity, host.activity.conversation, host.activity.user);
            host.activity.listView.setAdapter(host.activity.adapter);
        }
        int count = host.activity.listView.getCount();
        // Scrolls to the newest row, leaving an empty list alone.
        if (count > 0) host.activity.listView.setSelection(count - 1);
        if (host.activity.session != null) {
            // An empty or null draft sets the input to empty text, so no earlier text remains.
            if (TextUtils.isEmpty(host.activity.session.draftText)) {
                host.activity.inputEdit.setText("");
            } else {
                host.activity.inputEdit.setText(host.activity.session.draftText);
            }
        }
        if (host.activity.user != null) {
            host.activity.titleView.setTitle(host.activity.user.nickname);
            host.activity.adapter.setUser(host.activity.user);
        }
    }
}
