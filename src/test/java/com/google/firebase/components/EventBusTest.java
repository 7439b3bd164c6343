/*
 * Checks event delivery by recording, in one list, the name of each executor that runs a task and
 * each payload the handler receives. The expected lists are read as pairs of an executor name
 * followed by a payload.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {
    /**
     * A fresh list for every test, as JUnit builds a new instance for each test method.
     */
    private final List<String> log = new ArrayList<>();

    /** Runs each task at once, noting which executor ran it. */
    private Executor executor(final String name) {
        // Logs the name, then runs the task on the caller's thread, so a payload entry always
        // directly follows the name of the executor that ran it.
        return new Executor() {
            @Override
            public void execute(Runnable task) {
                log.add(name);
                task.run();
            }
        };
    }

    private final EventHandler<String> handler = new EventHandler<String>() {
        @Override
        public void handle(Event<String> event) {
            log.add(event.getPayload());
        }
    };

    @Test
    public void heldEventsAreReplayedInOrderThenDispatchedAtOnce() {
        j bus = new j(executor("default"));
        bus.subscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "first"));
        bus.publish(new Event<>(String.class, "second"));
        assertTrue(log.isEmpty());

        bus.a();
        // Two pairs in publishing order, each payload after the executor name logged for it.
        assertEquals(Arrays.asList("default", "first", "default", "second"), log);
        bus.a();
        assertEquals(4, log.size());

        bus.publish(new Event<>(String.class, "third"));
        bus.publish(new Event<>(Integer.class, 3));
        // Only the String event adds entries; the Integer one leaves the log at six.
        assertEquals(Arrays.asList("default", "first", "default", "second", "default", "third"), log);
    }

    @Test
    public void resubscribingReplacesTheExecutorAndUnsubscribingStopsDelivery() {
        j bus = new j(executor("default"));
        bus.a();
        bus.subscribe(String.class, handler);
        bus.subscribe(String.class, executor("own"), handler);
        bus.publish(new Event<>(String.class, "once"));
        // Only "own" appears, and just once, so the second subscription replaced the first rather
        // than adding a second delivery.
        assertEquals(Arrays.asList("own", "once"), log);

        bus.unsubscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "lost"));
        assertEquals(2, log.size());
    }
}
