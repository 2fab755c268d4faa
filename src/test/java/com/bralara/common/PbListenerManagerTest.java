/*
 * Checks that PbListenerManager applies attaches and detaches made during a traversal only once
 * the outermost traversal ends, and keeps a listener attached twice only once. traverse runs every
 * listener between beginTraversing and endTraversing and returns the calls of that pass.
 */
package com.bralara.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PbListenerManagerTest {

    private final PbListenerManager<Runnable> manager = new PbListenerManager<Runnable>(this);
    private final List<String> calls = new ArrayList<String>();

    private List<String> traverse() {
        calls.clear();
        for (Runnable listener : manager.beginTraversing()) {
            listener.run();
        }
        manager.endTraversing();
        // A copy, so the next traverse's clear leaves an earlier result intact.
        return new ArrayList<String>(calls);
    }

    @Test
    public void listenersAttachingAndDetachingDuringTraversalTakeEffectAfterIt() {
        final Runnable late = () -> calls.add("late");
        // A one-slot array lets the first lambda reach a listener built after it.
        final Runnable[] second = new Runnable[1];
        final Runnable first = () -> {
            calls.add("first");
            // Detach the next listener and attach a new one while the set is being traversed.
            manager.detach(second[0]);
            manager.attach(late);
        };
        second[0] = () -> calls.add("second");
        manager.attach(first);
        manager.attach(second[0]);
        manager.attach(first); // once only

        // The first pass still runs "second" after it was detached and skips "late"; the second
        // pass shows both changes.
        assertEquals(List.of("first", "second"), traverse());
        assertEquals(List.of("first", "late"), traverse());

        // A nested traversal (a listener notifying again) defers the changes to the outer end.
        manager.detach(first);
        final Runnable nesting = () -> {
            calls.add("nesting");
            manager.detach(late);
            for (Runnable listener : manager.beginTraversing()) {
                calls.add("inner " + (listener == late ? "late" : "nesting"));
            }
            manager.endTraversing();
            calls.add("after inner");
        };
        manager.attach(nesting);
        // The inner traversal still sees late, detached by nesting, because the change waits for
        // the outer end.
        assertEquals(List.of("late", "nesting", "inner late", "inner nesting", "after inner"), traverse());
        manager.detach(nesting);
        // The outer end applied late's detach and nesting is gone too, leaving nothing.
        assertEquals(List.of(), traverse());
    }
}
