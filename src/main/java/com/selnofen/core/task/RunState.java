/*
 * Integer codes for an executor's lifecycle: new, started, ready, stopped.
 */
package com.selnofen.core.task;

final class RunState
{
    public static final int STATE_NEW = 1;
    public static final int STATE_READY = 3;
    public static final int STATE_STARTED = 2;
    public static final int STATE_STOPPED = 4;
}
