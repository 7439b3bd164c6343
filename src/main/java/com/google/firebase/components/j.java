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
 * b and are replayed later in the order they were published.
 */
class j implements Subscriber, Publisher {
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a = new HashMap<>();
    @GuardedBy("this")
    private Queue<Event<?>> b = new ArrayDeque<>();
    private final Executor c;

    j(Executor executor) {
        this.c = executor;
    }

    /**
     * Returns the live entry set of the type's ConcurrentHashMap, which the caller iterates after
     * the lock is released. Handlers added or removed during dispatch may or may not be seen.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> a(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = a.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        return handlers.entrySet();
    }

    /**
     * Sets b to null under the lock so later publish calls dispatch directly. The queued events
     * are replayed outside the lock. Only the first call replays anything; later calls find b
     * null.
     */
    void a() {
        Queue<Event<?>> waitQueue;
        synchronized (this) {
            if (b != null) {
                waitQueue = b;
                b = null;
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
        // While b is non-null, events are only queued and no handler runs.
        synchronized (this) {
            if (b != null) {
                b.add(event);
                return;
            }
        }
        // Dispatch runs outside the lock, so an executor that runs the task inline does not hold
        // this monitor while the handler runs.
        for (Map.Entry<EventHandler<Object>, Executor> handlerEntry : a(event)) {
            handlerEntry.getValue().execute(i.a(handlerEntry, event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.c, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap<>());
        }
        // Subscribing the same handler to a type again replaces its executor rather than adding a
        // second entry.
        this.a.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (this.a.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> map = this.a.get(type);
            map.remove(handler);
            // Empty maps are dropped, so a() gives the empty set for types with no handlers.
            if (map.isEmpty()) {
                this.a.remove(type);
            }
        }
    }
}
