/*
 * Receives either a task's result or the error it raised.
 */
package com.selnofen.core.task;

public interface TaskListener {
    void onError(Throwable error);
    void onFinished(Object result);
}
