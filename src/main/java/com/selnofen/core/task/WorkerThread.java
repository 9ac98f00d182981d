/*
 * HandlerThread that tells its TaskExecutor, from the worker thread, once the looper is prepared
 * and before the loop starts.
 */
package com.selnofen.core.task;

import android.os.HandlerThread;

final class WorkerThread extends HandlerThread {
    private TaskExecutor executor;

    WorkerThread(TaskExecutor taskExecutor, String name, int priority) {
        super(name, priority);
        executor = taskExecutor;
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        executor.onWorkerReady();
    }
}
