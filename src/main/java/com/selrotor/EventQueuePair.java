/*
 * Creates two named task executors, each built with the shared config and the value 10 and started
 * with no listener. Event reports and batch tasks both go to the secondary executor, and quit
 * stops both. In the code here the primary executor is started and stopped but is handed no work.
 */
package com.selrotor;

import com.selnofen.core.task.Task;
import com.selnofen.core.task.TaskExecutor;
import com.selnofen.core.task.TaskListener;
import com.selnofen.core.util.ExecutorConfig;

final class EventQueuePair {
    private final TaskExecutor secondaryQueue;
    private final TaskExecutor primaryQueue;

    EventQueuePair(ExecutorConfig config) {
        this.primaryQueue = new TaskExecutor(decodeString(encoded[7], encoded[8], encoded[7]).intern(), config, 10);
        this.primaryQueue.start((TaskListener)null);
        this.secondaryQueue = new TaskExecutor(decodeString(encoded[8], encoded[7], encoded[8]).intern(), config, 10);
        this.secondaryQueue.start((TaskListener)null);
    }

    /**
     * Uses executeReport, unlike enqueueBatch, which goes through the generic execute on the same
     * executor.
     */
    final void enqueueEvent(ReportTask2 task) {
        this.secondaryQueue.executeReport(task);
    }

    final void enqueueBatch(Task task) {
        this.secondaryQueue.execute(task);
    }

    final void quit() {
        // The primary executor is stopped before the secondary one.
        this.primaryQueue.stop();
        this.secondaryQueue.stop();
    }

    // Decodes a string from the encoded table.
    private static String decodeString(byte lengthBase, byte valueBase, short offsetBase) {
        // The length is lengthBase + 6 and must be at least 1, because the first byte is written
        // before the length check. The first byte is valueBase * 15 + 99, and each later byte adds
        // the next table entry plus 2, starting at index offsetBase * 5 + 4.
        byte[] table = encoded;
        int length = lengthBase + 6;
        byte[] chars = new byte[length];
        int index = offsetBase * 5 + 4;
        int value = valueBase * 15 + 99;
        int pos = 0;

        while(true) {
            int next = pos + 1;
            chars[pos] = (byte)value;
            if (next == length) {
                return new String(chars, 0);
            }
            value = value + table[index] + 2;
            ++index;
            pos = next;
        }
    }

    private static final byte[] encoded = new byte[]{70, 74, -6, 45, -15, 9, -3, 1, 0, 10, -5, -2, -9, -4, 15};
}
