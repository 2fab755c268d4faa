/*
 * A worker thread takes items from PbArrayBlockingQueue in a loop while the test adds two; the
 * test checks they come out in order, then interrupts the worker blocked in take and expects
 * InterruptedException to end the loop. Each wait is bounded at 5 seconds, so a hang fails the
 * test rather than stalling it.
 */
package com.bralara.common.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PbArrayBlockingQueueTest {

    @Test
    public void takeWaitsForItemsInOrderAndEndsOnInterrupt() throws Exception {
        final PbArrayBlockingQueue<String> queue = new PbArrayBlockingQueue<String>("test");
        final List<String> taken = new ArrayList<String>();
        final CountDownLatch twoTaken = new CountDownLatch(2);
        final CountDownLatch interrupted = new CountDownLatch(1);
        final Thread worker = new Thread(() -> {
            try {
                while (true) {
                    final String item = queue.take();
                    // The worker and the test thread both touch the list, so each holds its
                    // monitor.
                    synchronized (taken) {
                        taken.add(item);
                    }
                    // Counted after the add, so once the latch opens both items are in the list.
                    twoTaken.countDown();
                }
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        worker.start();
        queue.add("a");
        queue.add("b");
        assertTrue(twoTaken.await(5, TimeUnit.SECONDS));
        synchronized (taken) {
            assertEquals(List.of("a", "b"), taken);
        }
        // The worker now waits in take() on the empty queue; the interrupt ends the wait.
        worker.interrupt();
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        // Bounded wait for the worker to finish; its outcome is not checked.
        worker.join(5000);
    }
}
