/*
 * Timer task that hands its stored context and message to EaseMobHelper.notifyNewMessage when it
 * fires; EaseMobHelper.scheduleNotify creates it with a ten-second delay.
 */
package com.valbelix.xueba.ui.chat;

import android.content.Context;

import com.easemob.chat.EMMessage;

import java.util.TimerTask;

final class DelayedNotifyTask extends TimerTask {
    final Context context;
    final EMMessage message;

    DelayedNotifyTask(Context context, EMMessage message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        EaseMobHelper.notifyNewMessage(this.context, this.message);
    }
}
