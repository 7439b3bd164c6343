package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The task that j hands to a handler's executor: it passes one event to that handler.
 */
final class i implements Runnable {
    private final Map.Entry<EventHandler<Object>, Executor> a;
    private final Event<?> b;

    private i(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.a = entry;
        this.b = event;
    }

    static Runnable a(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new i(entry, event);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        a.getKey().handle((Event<Object>) b);
    }
}
