/*
 * Runs Task objects one at a time on a dedicated HandlerThread. Each task is posted as a Message
 * whose what is the task token and whose obj is the task, and TaskMessageCallback executes it.
 * Calls go construct, start, execute or executeDelayed, then stop. start launches the worker; its
 * looper callback onWorkerReady builds the Handler, flushes tasks buffered in pendingTasks and
 * moves to READY. The static sequence counters are shared by every instance.
 */
package com.selnofen.core.task;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.selnofen.core.init.Initializer;
import com.selnofen.core.util.SdkContext;
import com.selnofen.core.util.TaskStatus;

import java.util.ArrayList;

public class TaskExecutor {
    /**
     * Static counters kept modulo 128; their parity picks between branches that behave the same.
     */
    private static int lastSeq = 0;
    private static int nextSeq = 1;
    private static final byte[] stringTable = {};
    private static int xorKey = 192;
    static final Initializer sharedRegistry = new Initializer();
    private Handler handler;
    /**
     * Guards pendingTasks and the move to READY, so each submitted task is either buffered before
     * the flush or posted through the handler, not lost in between.
     */
    private final Object lock = new Object();
    private final TaskMessageCallback messageCallback;
    private final ArrayList pendingTasks;
    private TaskListener listener;
    private SdkContext context;
    private final WorkerThread workerThread;
    /**
     * Volatile because stop reads and writes it without holding the executor monitor; holds a
     * RunState value.
     */
    private volatile int state;

    public TaskExecutor(String name, SdkContext sdkContext, int priority) {
        this.pendingTasks = new ArrayList();
        this.messageCallback = new TaskMessageCallback(this);
        // A null name throws NullPointerException before the worker thread exists.
        if (name == null) {
            throw new NullPointerException(decodeString((short) 144, (byte) stringTable[143], (byte) stringTable[164]));
        }
        this.context = sdkContext;
        this.workerThread = new WorkerThread(this, name, priority);
        this.state = RunState.STATE_NEW;
    }

    public synchronized void start(TaskListener listener) {
        // Only a NEW executor starts; in any other state the call changes nothing, so the thread
        // is never started twice.
        switch (state == RunState.STATE_NEW ? 79 : 17) {
            case 17: {
                decodeString((short) (xorKey | 0x2d), (byte) stringTable[32], (byte) stringTable[392]);
                int currentState = state;
                break;
            }
            case 79:
            default:
                // Stored before the thread starts so onWorkerReady can report to it.
                this.listener = listener;
                workerThread.start();
                state = RunState.STATE_STARTED;
                break;
        }
    }

    public void stop() {
        // Only the first call acts; STATE_STOPPED is set first so later submissions are dropped.
        if (state != RunState.STATE_STOPPED) {
            state = RunState.STATE_STOPPED;
            // The handler is null until the worker is ready, so stopping earlier throws
            // IllegalStateException with the state already STOPPED.
            switch (handler == null ? 24 : 82) {
                case 24: {
                    int next = lastSeq + 61;
                    nextSeq = next % 128;
                    switch (next % 2 == 0 ? 76 : 98) {
                        case 98: {
                            throw new IllegalStateException(decodeString((short) 298, (byte) stringTable[353], (byte) stringTable[69]));
                        }
                        case 76:
                        default: {
                            throw new IllegalStateException(decodeString((short) 298, (byte) stringTable[353], (byte) stringTable[69]));
                        }
                    }
                }
                case 82:
                default:
                    // Queued messages are dropped before the looper quits, so tasks not yet run
                    // never execute.
                    handler.removeCallbacksAndMessages(null);
                    handler.getLooper().quit();
                    handler = null;
                    // quitSafely exists only from API 18, so older releases use quit.
                    switch (Build.VERSION.SDK_INT >= 18 ? 0 : 1) {
                        case 1: {
                            decodeString((short) 278, (byte) stringTable[57], (byte) stringTable[32]);
                            int sdkInt = Build.VERSION.SDK_INT;
                            workerThread.quit();
                            break;
                        }
                        case 0:
                        default: {
                            int next = nextSeq + 77;
                            lastSeq = next % 128;
                            switch (next % 2 != 0 ? 28 : 12) {
                                case 12: {
                                    decodeString((short) 278, (byte) stringTable[57], (byte) stringTable[32]);
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    workerThread.quitSafely();
                                    break;
                                }
                                case 28:
                                default: {
                                    decodeString((short) 278, (byte) stringTable[57], (byte) stringTable[32]);
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    workerThread.quitSafely();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the worker thread before its loop starts. The handler is built first so it exists
     * once READY is visible. Buffered tasks are then sent in submission order with the executor's
     * context, and the buffer is cleared and READY set inside lock. Finally the listener gets
     * onFinished(true).
     */
    final synchronized void onWorkerReady() {
        handler = new Handler(workerThread.getLooper(), messageCallback);
        // Flush tasks queued before the worker thread was ready.
        synchronized (lock) {
            for (Task pendingTask : (ArrayList<Task>) pendingTasks) {
                decodeString((short) 338, (byte) stringTable[112], (byte) -stringTable[2]);
                pendingTask.getToken();
                pendingTask.setContext(context);
                // Sent without delay, so a delay given while the task was buffered is not applied.
                handler.sendMessage(Message.obtain(null, pendingTask.getToken(), pendingTask));
            }
            pendingTasks.clear();
            state = RunState.STATE_READY;
        }
        if (listener != null) {
            listener.onFinished(true);
        }
    }

    /**
     * Equivalent to executeDelayed with a zero delay.
     */
    public synchronized void execute(Task task) {
        executeDelayed(task, 0L);
    }

    public synchronized void executeDelayed(Task task, long delay) {
        // After stop a task is dropped with no error and no status change; before start it throws
        // IllegalStateException.
        if (state == RunState.STATE_STOPPED) {
            byte tableByte = (byte) stringTable[29];
            decodeString((short) 381, tableByte, (byte) (tableByte | 0x18));
        } else {
            if (state == RunState.STATE_NEW) {
                throw new IllegalStateException(decodeString((short) -stringTable[293], (byte) stringTable[353], (byte) stringTable[174]));
            }
            // Validation and the QUEUED mark come before lock, so resubmitting a task that has not
            // finished fails validation.
            validateTask(task);
            task.updateStatus(TaskStatus.QUEUED);
            synchronized (this.lock) {
                // When READY the task is posted with its delay. Otherwise the state is STARTED and
                // the handler is not built yet, so the task waits in pendingTasks.
                if (state == RunState.STATE_READY) {
                    byte tableByte = (byte) stringTable[29];
                    decodeString((short) 428, tableByte, (byte) (tableByte | 0x10));
                    task.getToken();
                    task.setContext(context);
                    handler.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delay);
                } else {
                    short code = (short) (xorKey | 0x113);
                    byte tableByte = (byte) stringTable[29];
                    decodeString(code, tableByte, (byte) (tableByte | 0x31));
                    task.getToken();
                    pendingTasks.add(task);
                }
            }
        }
    }

    /**
     * Returns for a CREATED or FINISHED task. Any other status, such as QUEUED, RUNNING or FAILED,
     * throws IllegalStateException with the status appended, so a failed task cannot be
     * resubmitted. A null task throws NullPointerException.
     */
    private static void validateTask(Task task) {
        switch (task == null ? 1 : 0) {
            case 0: {
                TaskStatus taskStatus = task.getTaskStatus();
                switch (taskStatus) {
                    case CREATED:
                    case FINISHED: {
                        decodeString((short) (xorKey + 2), (byte) stringTable[70], (byte) -stringTable[2]);
                        task.getToken();
                        return;
                    }
                    default: {
                        StringBuilder sb = new StringBuilder(decodeString((short) 111, (byte) stringTable[63], (byte) stringTable[24]));
                        sb.append(task.getTaskStatus());
                        throw new IllegalStateException(sb.toString());
                    }
                }
            }
            case 1: {
                int next = nextSeq + 7;
                lastSeq = next % 128;
                switch (next % 2 != 0 ? 90 : 7) {
                    case 7: {
                        throw new NullPointerException(decodeString((short) 94, (byte) stringTable[63], (byte) stringTable[70]));
                    }
                    case 90: {
                        throw new NullPointerException(decodeString((short) 94, (byte) stringTable[63], (byte) stringTable[70]));
                    }
                    default: {
                        throw new NullPointerException(decodeString((short) 94, (byte) stringTable[63], (byte) stringTable[70]));
                    }
                }
            }
        }
    }

    // Rebuilds a string from stringTable as running sums of its bytes.
    private static String decodeString(short offset, short seed, int size) {
        byte[] table = stringTable;
        // Output is size + 18 bytes. The first byte is 118 - seed, and each later byte adds the
        // next table byte, read from offset + 4 onward, to the running value. For size 2, 20 bytes
        // come out, from table bytes offset + 4 through offset + 22.
        int length = size + 18;
        byte[] decoded = new byte[length];
        int tableIndex = offset + 4;
        int value = 118 - seed;
        int outIndex = 0;
        while (true) {
            int next = outIndex + 1;
            decoded[outIndex] = (byte) value;
            if (next == length) {
                // String(byte[], int) takes each byte as the low eight bits of a character with
                // high byte 0; the result is interned.
                return new String(decoded, 0).intern();
            }
            outIndex = next;
            while (true) {
                byte delta = table[tableIndex];
                tableIndex++;
                value += delta;
                // Both parity branches store the same running value; the test only decides which
                // loop writes the byte, while nextSeq changes each step.
                int seq = lastSeq + 93;
                nextSeq = seq % 128;
                if (seq % 2 != 0) {
                    break;
                }
                int following = outIndex + 1;
                decoded[outIndex] = (byte) value;
                if (following == length) {
                    return new String(decoded, 0).intern();
                }
                outIndex = following;
            }
        }
    }
}
