package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Dispatches events to handlers keyed by event type. Until a() runs, published events are held in
 * pendingEvents and are replayed later in the order they were published.
 */
class j implements Subscriber, Publisher {
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap<>();
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    j(Executor executor) {
        this.defaultExecutor = executor;
    }

    /**
     * Returns the live entry set of the type's ConcurrentHashMap, which the caller iterates after
     * the lock is released. Handlers added or removed during dispatch may or may not be seen.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = handlersByType.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    /**
     * Sets pendingEvents to null under the lock so later publish calls dispatch directly. The
     * queued events are replayed outside the lock. Only the first call replays anything; later
     * calls find pendingEvents null.
     */
    void a() {
        Queue<Event<?>> waitQueue;
        synchronized (this) {
            if (pendingEvents != null) {
                waitQueue = pendingEvents;
                pendingEvents = null;
            } else {
                waitQueue = null;
            }
        }
        if (waitQueue != null) {
            for (Event event : waitQueue) {
                publish(event);
            }
        }
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // While pendingEvents is non-null, events are only queued and no handler runs.
        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        // Dispatch runs outside the lock, so an executor that runs the task inline does not hold
        // this monitor while the handler runs.
        for (Map.Entry<EventHandler<Object>, Executor> handlerEntry : getHandlers(event)) {
            handlerEntry.getValue().execute(DeliveryTask.of(handlerEntry, event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.defaultExecutor, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.handlersByType.containsKey(type)) {
            this.handlersByType.put(type, new ConcurrentHashMap<>());
        }
        // Subscribing the same handler to a type again replaces its executor rather than adding a
        // second entry.
        this.handlersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (this.handlersByType.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> map = this.handlersByType.get(type);
            map.remove(handler);
            // Empty maps are dropped, so getHandlers gives the empty set for types with no
            // handlers.
            if (map.isEmpty()) {
                this.handlersByType.remove(type);
            }
        }
    }
}
