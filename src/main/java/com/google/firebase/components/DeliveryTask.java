/*
 * Pairs one handler-and-executor map entry with one event as a Runnable, made only through of().
 * Running it calls the entry's handler with the event on whatever thread runs the task, and run()
 * never reads the entry's executor.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The task that j hands to a handler's executor: it passes one event to that handler.
 */
final class DeliveryTask implements Runnable {
    private final Map.Entry<EventHandler<Object>, Executor> handlerEntry;
    private final Event<?> event;

    private DeliveryTask(Map.Entry<EventHandler<Object>, Executor> handlerEntry, Event<?> event) {
        this.handlerEntry = handlerEntry;
        this.event = event;
    }

    static Runnable of(Map.Entry<EventHandler<Object>, Executor> handlerEntry, Event<?> event) {
        return new DeliveryTask(handlerEntry, event);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // The cast is unchecked and erased at run time, so a payload of the wrong type only shows
        // up inside the handler.
        handlerEntry.getKey().handle((Event<Object>) event);
    }
}
