/*
 * Click handler for a message's resend prompt. Only item 0 acts, removing the message at its
 * captured list position through the adapter; any other choice is ignored.
 */
package com.valbelix.xueba.ui.chat;

import android.content.DialogInterface;

import com.easemob.chat.EMMessage;

class MessageResendListener implements DialogInterface.OnClickListener {
    final ChatAdapter adapter;
    final EMMessage message;
    final int position;

    MessageResendListener(ChatAdapter adapter, EMMessage message, int position) {
        this.adapter = adapter;
        this.message = message;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            adapter.removeMessage(message, position);
        }
    }
}
