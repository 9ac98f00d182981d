/*
 * Handler callback on the worker thread that runs the Task carried in each message's obj. On
 * success the task is marked RUNNING, executed and marked FINISHED, and onFinished then gets the
 * result. Any Throwable is logged and passed to onError, and the task is marked FAILED.
 */
package com.selnofen.core.task;

import android.os.Handler;
import android.os.Message;

import com.selnofen.core.error.ErrorLogger;
import com.selnofen.core.init.Initializer;
import com.selnofen.core.util.TaskStatus;

final class TaskMessageCallback implements Handler.Callback
{
    private TaskExecutor executor;

    TaskMessageCallback(TaskExecutor taskExecutor) {
        this.executor = taskExecutor;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // A message with no object is not handled and returns false.
        switch (message.obj == null ? 63 : 54) {
            case 54: {
                Task task = (Task) message.obj;
                try {
                    task.updateStatus(TaskStatus.RUNNING);
                    Object result = task.execute();
                    task.updateStatus(TaskStatus.FINISHED);
                    task.onFinished(result);
                    Initializer initializer = TaskExecutor.sharedRegistry;
                    task.getToken();
                    return true;
                } catch (Throwable t) {
                    ErrorLogger.log(t);
                    Initializer initializer = TaskExecutor.sharedRegistry;
                    t.getMessage();
                    task.onError(t);
                    task.updateStatus(TaskStatus.FAILED);
                    return false;
                }
            }
            case 63:
            default: {
                Initializer initializer = TaskExecutor.sharedRegistry;
                return false;
            }
        }
    }
}
