/*
 * Listener base that ignores errors, leaving only onFinished to implement.
 */
package com.selnofen.core.task;

public abstract class TaskListenerAdapter implements TaskListener {
    @Override
    public void onError(Throwable error) {
    }
}
