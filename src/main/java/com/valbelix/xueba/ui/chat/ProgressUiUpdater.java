/*
 * Refreshes a sending message's row on the UI thread each time ProgressUpdateTask ticks. It writes
 * the percentage label. Once the message reaches SUCCESS or FAIL, it hides the cover, shows or
 * hides the failure icon, and cancels the shared timer so no further ticks arrive.
 */
package com.valbelix.xueba.ui.chat;

import android.view.View;

import com.easemob.chat.EMMessage;
import com.valbelix.lib.util.ToastHelper;

class ProgressUiUpdater implements Runnable {
    final ProgressUpdateTask task;

    ProgressUiUpdater(ProgressUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A progress of 45 reads "45%". The label is set before the status check, so the final
        // value is shown on the tick that ends the timer.
        task.holder.progressText.setText(task.message.progress + "%");
        if (task.message.status == EMMessage.Status.SUCCESS) {
            task.holder.coverView.setVisibility(View.GONE);
            task.holder.failedIcon.setVisibility(View.INVISIBLE);
            task.timer.cancel();
        } else if (task.message.status == EMMessage.Status.FAIL) {
            task.holder.coverView.setVisibility(View.GONE);
            task.holder.failedIcon.setVisibility(View.VISIBLE);
            task.timer.cancel();
            ToastHelper.show(task.adapter.activity, "发送失败，请检查网络连接");
        }
    }
}
