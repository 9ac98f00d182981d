/*
 * Base unit of work run by TaskExecutor, carrying an integer token, an optional SdkContext and a
 * TaskStatus that starts as CREATED. The executor and its callback move the status through
 * updateStatus, which also stamps times. QUEUED resets the start time and RUNNING marks the start
 * of execution. FINISHED or FAILED records the total duration from queuing and the execution
 * duration from running.
 */
package com.selnofen.core.task;

import com.selnofen.core.util.SdkContext;
import com.selnofen.core.util.TaskStatus;

public abstract class Task implements TaskListener {
    private SdkContext context;
    private long executeStartTime;
    private long executionDuration;
    private TaskStatus taskStatus;
    private final int token;
    private long startTime;
    private long totalDuration;

    public Task(int token) {
        this(token, null);
    }

    public Task(int token, SdkContext context) {
        this.token = token;
        this.context = context;
        this.taskStatus = TaskStatus.CREATED;
        this.startTime = System.currentTimeMillis();
    }

    public void setContext(SdkContext context) {
        this.context = context;
    }

    public SdkContext getContextSdk() {
        return this.context;
    }

    public int getToken() {
        return this.token;
    }

    public abstract Object execute();

    /**
     * Package-private, so code outside this package cannot change a task's status or timings.
     */
    final void updateStatus(TaskStatus status) {
        this.taskStatus = status;
        long now = System.currentTimeMillis();
        if (status == TaskStatus.FINISHED || status == TaskStatus.FAILED) {
            this.totalDuration = now - this.startTime;
            this.executionDuration = now - this.executeStartTime;
        } else if (status == TaskStatus.QUEUED) {
            this.startTime = now;
        } else if (status == TaskStatus.RUNNING) {
            this.executeStartTime = now;
        }
    }

    public TaskStatus getTaskStatus() {
        return this.taskStatus;
    }
}
