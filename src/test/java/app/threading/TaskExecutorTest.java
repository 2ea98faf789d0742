/*
 * Tests TaskExecutor under Robolectric. Tasks given to a four-thread pool must still run one at a
 * time and in the order they were submitted. Work posted to mainThreadExecutor from another thread
 * must wait until the main looper is idled and then run on the main looper's thread.
 */
package app.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void backgroundTasksRunOneAtATimeInSubmissionOrder() throws Exception {
        // Four threads, so the ordering and the lack of overlap have to come from TaskExecutor
        // itself and not from a single-threaded pool.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            TaskExecutor executor = new TaskExecutor(pool);
            int count = 20;
            List<Integer> order = new ArrayList<>();
            AtomicInteger running = new AtomicInteger();
            AtomicBoolean overlapped = new AtomicBoolean();
            CountDownLatch done = new CountDownLatch(count);
            for (int i = 0; i < count; i++) {
                int id = i;
                executor.executeOnBackgroundThread(() -> {
                    // running counts the tasks inside their body at this moment, so any value
                    // above 1 means two tasks overlapped.
                    if (running.incrementAndGet() > 1) overlapped.set(true);
                    synchronized (order) { order.add(id); }
                    // The 2 ms sleep widens each task's window, which makes any overlap far more
                    // likely to be seen.
                    try { Thread.sleep(2); } catch (InterruptedException ignored) { }
                    running.decrementAndGet();
                    done.countDown();
                });
            }
            assertTrue(done.await(10, TimeUnit.SECONDS));
            List<Integer> expected = new ArrayList<>();
            for (int i = 0; i < count; i++) expected.add(i);
            // order is read under the same lock the pool threads used to add to it; expected is 0,
            // 1, … 19.
            synchronized (order) { assertEquals(expected, order); }
            assertFalse(overlapped.get());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void mainThreadExecutorPostsToMainLooper() throws Exception {
        Executor main = new TaskExecutor(Executors.newSingleThreadExecutor()).mainThreadExecutor;
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread poster = new Thread(() -> main.execute(() -> ranOn.set(Thread.currentThread())));
        poster.start();
        poster.join();
        // Still null after poster has ended, so the task was queued on the main looper and not run
        // on the posting thread.
        assertNull(ranOn.get());
        // idle() runs what is queued on the main looper; the task must then have recorded that
        // looper's thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }
}
