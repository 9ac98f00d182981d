/*
 * Timer task that polls a sending message's progress. Each tick hands itself to ProgressUiUpdater,
 * which reads the holder, message and timer stored here and cancels the timer when sending ends.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.chat.EMMessage;

import java.util.Timer;
import java.util.TimerTask;

class ProgressUpdateTask extends TimerTask {
    final ChatAdapter adapter;
    final ChatAdapter.ViewHolder holder;
    final EMMessage message;
    final Timer timer;

    ProgressUpdateTask(ChatAdapter adapter, ChatAdapter.ViewHolder holder, EMMessage message, Timer timer) {
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
        this.timer = timer;
    }

    @Override
    public void run() {
        // TimerTask runs on the timer's own thread, and views may only be changed on the UI
        // thread, hence the hop through runOnUiThread.
        adapter.activity.runOnUiThread(new ProgressUiUpdater(this));
    }
}
