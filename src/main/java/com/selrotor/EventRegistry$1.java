/*
 * Forwards its stored event type to the callback when a task finishes, ignores the result, and
 * does nothing when the callback is null.
 */
package com.selrotor;

import com.selnofen.core.bootstrap.Initializer;
import com.selnofen.core.task.TaskListenerAdapter;
import com.selnofen.core.util.EventType;

final class EventRegistry$1 extends TaskListenerAdapter {
    private EventCallback callback;
    private EventType eventType;
    private EventRegistry registry;

    EventRegistry$1(EventRegistry registry, EventCallback callback, EventType eventType) {
        super();
        this.registry = registry;
        this.callback = callback;
        this.eventType = eventType;
    }

    @Override
    public final void onFinished(Object result) {
        if(this.callback != null) {
            // Reading this static field makes sure EventRegistry's static initializer has run
            // before the callback fires.
            Initializer initializer = EventRegistry.sentinel;
            this.callback.onFinished(this.eventType);
        }
    }
}
