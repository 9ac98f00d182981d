/*
 * Holds one process-wide hub that owns a screen, a network and a package event receiver. register
 * creates each receiver and attaches it to the given context wrapper, and sets the registered flag
 * only once all three succeed. dispatchWithListener subscribes a listener under a key with the
 * receiver for the event's category, and dispatch unsubscribes that key. Both throw
 * IllegalAccessException while the flag is false, so register must be called first. unregister
 * clears the flag before detaching the receivers.
 */
package com.selrotor;

import android.content.ContextWrapper;

import com.selnofen.core.bootstrap.Initializer;
import com.selnofen.core.logging.ErrorLogger;
import com.selnofen.core.task.TaskListener;
import com.selnofen.core.util.EventType;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.PackageEventsReceiver;
import com.selnofen.core.util.ScreenEventsReceiver;

final class EventReceiverHub {
    /**
     * Used only masked with 0x69, and 183 & 0x69 is 33, which becomes the value argument for the
     * exception message.
     */
    private static int seed = 183;
    /**
     * Built eagerly during class initialization. The constructor touches no static state, so the
     * table assigned later is not needed yet.
     */
    private static final EventReceiverHub instance = new EventReceiverHub();
    private ScreenEventsReceiver screenReceiver;
    private NetworkEventsReceiver networkReceiver;
    private PackageEventsReceiver packageReceiver;
    /**
     * Guards both dispatch methods, so only a fully completed register enables subscribing.
     */
    private boolean registered = false;

    private EventReceiverHub() {
    }

    static EventReceiverHub getInstance() {
        return instance;
    }

    final void register(ContextWrapper wrapper) {
        // If any register call throws, the error is logged and not rethrown. Receivers created
        // before the failure stay attached and the flag stays false.
        try {
            this.screenReceiver = new ScreenEventsReceiver();
            this.screenReceiver.register(wrapper);
            this.networkReceiver = new NetworkEventsReceiver();
            this.networkReceiver.register(wrapper);
            this.packageReceiver = new PackageEventsReceiver();
            this.packageReceiver.register(wrapper);
            // Set last so a partial failure never leaves the hub marked as registered.
            this.registered = true;
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

    }

    final void unregister(ContextWrapper wrapper) {
        try {
            // Cleared first, so dispatch rejects calls even if detaching a receiver then throws.
            // If register never ran, the fields are null and the resulting exception is caught and
            // logged.
            this.registered = false;
            this.screenReceiver.unregister(wrapper);
            this.networkReceiver.unregister(wrapper);
            this.packageReceiver.unregister(wrapper);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

    }

    final void dispatchWithListener(EventType type, String key, TaskListener listener) throws IllegalAccessException {
        if(this.registered) {
            // Each of the twelve listed types goes to the receiver for its category.
            switch(type) {
                case SCREEN_ON:
                case SCREEN_OFF:
                case SCREEN_UNLOCKED:
                case SCREEN_LOCKED:
                    this.screenReceiver.subscribe(type, key, listener);
                    break;
                case NETWORK_DISCONNECTED:
                case WIFI_CONNECTED:
                case NETWORK_CONNECTED:
                case WIFI_DISCONNECTED:
                    this.networkReceiver.subscribe(type, key, listener);
                    break;
                case PACKAGE_ADDED:
                case PACKAGE_REPLACED:
                case PACKAGE_REMOVED:
                case PACKAGE_CHANGED:
                    this.packageReceiver.subscribe(type, key, listener);
                    break;
                // Any other event type is ignored without an error.
                default:
                    break;
            }

        } else {
            short offset;
            // The same table entry is passed as both the offset argument and the length argument.
            throw new IllegalAccessException(decodeString((byte)(seed & 0x69), offset = (short)encoded[2], (byte)offset));
        }
    }

    /**
     * Despite its name, this method removes the subscription stored under the key for the given
     * type, and it has the same routing and guard as dispatchWithListener.
     */
    final void dispatch(EventType type, String key) throws IllegalAccessException {
        if(this.registered) {
            switch(type) {
                case SCREEN_ON:
                case SCREEN_OFF:
                case SCREEN_UNLOCKED:
                case SCREEN_LOCKED:
                    this.screenReceiver.unsubscribe(type, key);
                    break;
                case NETWORK_DISCONNECTED:
                case WIFI_CONNECTED:
                case NETWORK_CONNECTED:
                case WIFI_DISCONNECTED:
                    this.networkReceiver.unsubscribe(type, key);
                    break;
                case PACKAGE_ADDED:
                case PACKAGE_REPLACED:
                case PACKAGE_REMOVED:
                case PACKAGE_CHANGED:
                    this.packageReceiver.unsubscribe(type, key);
                    break;
                default:
                    break;
            }

        } else {
            short offset;
            throw new IllegalAccessException(decodeString((byte)(seed & 0x69), offset = (short)encoded[2], (byte)offset));
        }
    }

    // Decodes a string from the encoded table.
    private static String decodeString(byte valueBase, int offsetBase, byte lengthBase) {
        // The length is 50 - lengthBase and the table is read from index 219 - offsetBase. The
        // first byte is 117 - valueBase, and each later byte is the previous one minus the table
        // entry minus one.
        int value = 117 - valueBase;
        int length = 50 - lengthBase;
        int index = 219 - offsetBase;
        int pos = -1;
        byte[] table = encoded;
        byte[] chars = new byte[length];
        int last = length - 1;

        while(true) {
            ++pos;
            chars[pos] = (byte)value;
            if (pos == last) {
                return (new String(chars, 0)).intern();
            }
            int step = -table[index];
            ++index;
            value = value + step - 1;
        }
    }

    private static final byte[] encoded = new byte[]{28, -50, 0, 82, -2, 18, -18, -3, 75, -2, 8, -14, -57, -14, -1, 2, -4, 81, -88, 14, 2, -10, 77, -85, 1, -8, 88, -85, 4, 78, -84, -2, 4, -2, 79, -38, -50, 16, -10, -7, 83, -83, 12, 1, -3, -5, -14, 16, -14, -2, 6, -5, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -6, -79, 82, -6, -79, -2, 18, -18, -3, 75, -2, 6, -5, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -88, 13, -12, 11, 71, -85, -6, 8, 10, 42, 20, -79, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -6, -79, 82, -6, -79, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -88, 13, -12, 11, 71, -85, -6, 8, 10, 42, 20, -79, -2, 4, -2, 71, -2, 8, -14, -57, -14, -1, 2, -4, 81, -88, 14, 2, -10, 77, -85, 1, -8, 88, -85, 4, 78, -84, -2, 4, -2, 79, -38, -50, 16, -10, -7, 83, -83, 12, 1, -3, -5, -14, 16, -14, -2, -21, 2, 68, -8, -77, -2, 18, -18, -3, 75, -2, 1, 6, -78, 7, -16, 11, -8, 10, 67, -84, 10, -8, -7, 8, 7, 67, -73, 6, -22, 16, 68, -67, -4, -1, -10, 77, -68, 1, -12, -1, 6, 0, 67, -71, -4, -10, -2, -2};

    static {
        // Runs once at class initialization, after the singleton and the table are assigned. The
        // constructed object is not kept.
        new Initializer();
    }
}
