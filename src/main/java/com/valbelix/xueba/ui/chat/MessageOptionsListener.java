/*
 * Handles a choice in a message's options dialog by forwarding it to the chat adapter. The first
 * item copies the message's text, and the second removes the message at the list position captured
 * when the dialog was built.
 */
package com.valbelix.xueba.ui.chat;

import android.content.DialogInterface;

import com.easemob.chat.EMMessage;

class MessageOptionsListener implements DialogInterface.OnClickListener {
    final ChatAdapter adapter;
    final EMMessage message;
    final int position;

    MessageOptionsListener(ChatAdapter adapter, EMMessage message, int position) {
        this.adapter = adapter;
        this.message = message;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any other index does nothing, so the dialog's item order must match these two indices.
        if (i == 0) {
            adapter.copyText(message);
        } else if (i == 1) {
            adapter.removeMessage(message, position);
        }
    }
}
