/*
 * Maps three screen event types to listener adapters that all forward to one callback, and
 * subscribes or unsubscribes them through the EventReceiverHub singleton under one decoded key.
 * registerAll subscribes every mapped listener. The static registerDefaults unsubscribes the same
 * three types under the same key, so it needs no instance. An IllegalAccessException from a hub
 * that has not been registered is logged rather than thrown.
 */
package com.selrotor;

import com.selnofen.core.bootstrap.Initializer;
import com.selnofen.core.logging.ErrorLogger;
import com.selnofen.core.task.TaskListener;
import com.selnofen.core.util.EventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class EventRegistry {
    static final Initializer sentinel;
    private final EventCallback callback;
    /**
     * A raw HashMap keyed by event type, so the order of subscription in registerAll is not fixed.
     */
    private HashMap listeners;

    EventRegistry(EventCallback callback) {
        this.callback = callback;
        this.listeners = new HashMap();
        // Each adapter captures its own event type, so the callback can tell which event finished.
        this.listeners.put(EventType.SCREEN_OFF, new EventRegistry$1(this, this.callback, EventType.SCREEN_OFF));
        this.listeners.put(EventType.SCREEN_ON, new EventRegistry$1(this, this.callback, EventType.SCREEN_ON));
        this.listeners.put(EventType.SCREEN_UNLOCKED, new EventRegistry$1(this, this.callback, EventType.SCREEN_UNLOCKED));
    }

    final void registerAll() {
        try {
            // The returned string is not kept.
            decodeString(encoded[0], (short) 25, 31);
            Iterator iterator = this.listeners.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // The key is decoded again on each pass with the same arguments, and interning
                // makes it the same instance that registerDefaults uses.
                EventReceiverHub.getInstance().dispatchWithListener((EventType)entry.getKey(), decodeString(encoded[10], encoded[48], encoded[10]), (TaskListener)entry.getValue());
            }
        } catch (IllegalAccessException e) {
            ErrorLogger.log(e);
            byte first = (byte) (encoded[170] + 1);
            byte second = encoded[10];
            decodeString(first, second, (byte) (second | 0x1f));
        }

    }

    static void registerDefaults() {
        try {
            decodeString((short) 21, (short) 59, 34);
            // These are the same arguments as in registerAll, so this removes exactly the
            // subscriptions it made for these three types.
            EventReceiverHub.getInstance().dispatch(EventType.SCREEN_ON, decodeString(encoded[10], encoded[48], encoded[10]));
            EventReceiverHub.getInstance().dispatch(EventType.SCREEN_OFF, decodeString(encoded[10], encoded[48], encoded[10]));
            EventReceiverHub.getInstance().dispatch(EventType.SCREEN_UNLOCKED, decodeString(encoded[10], encoded[48], encoded[10]));
        } catch (IllegalAccessException e) {
            ErrorLogger.log(e);
            byte offset = (byte) -encoded[3];
            decodeString((short) 21, offset, (byte) (offset & 0xf7));
        }

    }

    // Decodes a string from the encoded table.
    private static String decodeString(short lengthBase, short offsetBase, int valueBase) {
        // The length is lengthBase + 31 and the table is read from index 181 - offsetBase * 3. The
        // first byte is valueBase + 83, and each later byte adds the next table entry plus one.
        byte[] table = encoded;
        int length = lengthBase + 31;
        byte[] chars = new byte[length];
        int index = 181 - offsetBase * 3;
        int value = valueBase + 83;
        int pos = 0;

        while(true) {
            chars[pos] = (byte)value;
            if (pos == length - 1) {
                return (new String(chars, 0)).intern();
            }
            value += table[index] + 1;
            ++index;
            ++pos;
        }
    }

    private static final byte[] encoded = new byte[]{15, -60, 101, -42, -8, 3, -14, 1, 1, 9, 0, -16, 12, -32, 15, 14, -14, -1, 8, -42, 48, -18, 8, 5, -2, -76, 0, -10, 12, -14, 84, -8, 3, -14, 1, 1, 9, 0, -16, 12, -83, 69, 11, -4, -3, -78, 66, -3, 10, -1, -11, -2, 1, 7, 7, -8, 3, -14, 1, 1, 9, 0, -16, 12, -32, 15, 14, -14, -1, 8, -42, 48, -18, 8, 5, -2, -76, 0, -10, 12, -14, 69, -6, 7, 2, -77, 83, -6, -80, 81, -14, 1, 1, 9, 0, -16, 12, -83, 66, -3, 10, -1, -11, -2, 1, 7, -14, 1, 1, 9, 0, -16, 12, -32, 15, 14, -14, -1, 8, -42, 48, -18, 8, 5, -2, -76, 0, -10, 12, -14, 81, -14, 1, 1, 9, 0, -16, 12, -83, 83, -6, -80, 66, -3, 10, -1, -11, -2, 1, 7, 7, 15, 14, -14, -1, 8, -42, 48, -18, 8, 5, -2, -38, 32, 4, -12, -4, 2, -7, -3, 18, -12, 5, -2, 4, -66, -1, 0, 48, -37, -30, -14, 1, 1, 9, 0, -16, 12, -32, 15, 14, -14, -1, 8, -42, 48, -18, 8, 5, -2, -76, 0, -10, 12, -14, 69, -6, 7, 2, -77, 83, -6, -80, 81, -14, 1, 1, 9, 0, -16, 12, -83, 66, -3, 10, -1, -11, -2, 1, 7};

    static {
        // Assigned once at class initialization. Reading it from the listener class forces that
        // initialization.
        sentinel = new Initializer();
    }
}
