package com.bralara.common;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The listeners of an owner, in the order they attached.
 * <p>
 * Callers traverse them with
 * <pre>
 * for (T listener : manager.beginTraversing()) { ... }
 * manager.endTraversing();
 * </pre>
 * While any traversal is under way the set does not change: listeners that attach or detach meanwhile (from a
 * listener being called or from another thread) are attached or detached when the last traversal ends.
 */
public class PbListenerManager<T> {

    private final Set<T> listeners = new LinkedHashSet<T>();
    private final Set<T> listenersView = Collections.unmodifiableSet(listeners);
    /**
     * Attach (true) and detach (false) requests made during a traversal, in order.
     */
    private final List<T> pendingListeners = new ArrayList<T>();
    private final List<Boolean> pendingAttach = new ArrayList<Boolean>();
    private int traversingCount;

    public PbListenerManager(@NonNull Object owner) {
    }

    /**
     * Attaches {@code listener}; a listener already attached stays attached once.
     */
    public synchronized void attach(@NonNull T listener) {
        if (traversingCount > 0) {
            pendingListeners.add(listener);
            pendingAttach.add(Boolean.TRUE);
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Detaches {@code listener}.
     */
    public synchronized void detach(@NonNull T listener) {
        if (traversingCount > 0) {
            pendingListeners.add(listener);
            pendingAttach.add(Boolean.FALSE);
        } else {
            listeners.remove(listener);
        }
    }

    /**
     * Starts a traversal; every call must be followed by one {@link #endTraversing()}.
     *
     * @return the attached listeners, unchanged until the traversal ends.
     */
    @NonNull
    public synchronized Set<T> beginTraversing() {
        traversingCount++;
        return listenersView;
    }

    /**
     * Ends a traversal; when none is left, applies the attaches and detaches made meanwhile.
     */
    public synchronized void endTraversing() {
        traversingCount--;
        if (traversingCount == 0) {
            for (int i = 0; i < pendingListeners.size(); i++) {
                if (pendingAttach.get(i)) {
                    listeners.add(pendingListeners.get(i));
                } else {
                    listeners.remove(pendingListeners.get(i));
                }
            }
            pendingListeners.clear();
            pendingAttach.clear();
        }
    }
}
