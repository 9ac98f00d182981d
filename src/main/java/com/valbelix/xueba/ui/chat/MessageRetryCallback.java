/*
 * Confirm callback for a retry prompt. On confirm it puts the message back into the CREATE status
 * and refreshes the adapter so the row is redrawn; cancel does nothing. The message is held as
 * Object and cast on confirm, so it must be an EMMessage.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.chat.EMMessage;
import com.valbelix.xueba.util.DialogUtils;

class MessageRetryCallback implements DialogUtils.ConfirmListener {
    final ChatAdapter adapter;
    final Object message;

    MessageRetryCallback(ChatAdapter adapter, Object message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onConfirm() {
        ((EMMessage) message).status = EMMessage.Status.CREATE;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {
    }
}
