package com.bralara.common;

/**
 * Thread helpers.
 */
public final class PbThreadUtils {

    private PbThreadUtils() {
    }

    /**
     * Interrupts {@code thread} if it is not null, and with {@code join} waits for it to end
     * (an interrupt of the waiting thread ends the wait and is kept on it).
     */
    public static void interrupt(Thread thread, boolean join) {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        if (join && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
