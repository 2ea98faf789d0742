/*
 * Tests ConstraintCheckTask against the stub worker. run() completes the worker's mFuture with the
 * given future's value, or with a Retry result when mAreConstraintsUnmet is set. It does this only
 * while holding worker.mLock.
 */
package app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ConstraintCheckTaskTest {

    /**
     * Gives an already completed future, so the task's outcome never depends on waiting for
     * another thread.
     */
    private static SettableFuture doneWith(Object value) {
        SettableFuture future = new SettableFuture();
        future.set(value);
        return future;
    }

    @Test
    public void completesWithGivenResultUnlessRetryIsFlagged() throws Exception {
        ConstraintTrackingWorker worker = new ConstraintTrackingWorker();
        new ConstraintCheckTask(worker, doneWith("result")).run();
        assertEquals("result", worker.mFuture.get(1, TimeUnit.SECONDS));

        ConstraintTrackingWorker retrying = new ConstraintTrackingWorker();
        retrying.mAreConstraintsUnmet = true;
        new ConstraintCheckTask(retrying, doneWith("result")).run();
        assertTrue(retrying.mFuture.get(1, TimeUnit.SECONDS) instanceof ListenableWorker.Result.Retry);
    }

    @Test
    public void waitsForTheWorkerLock() throws Exception {
        ConstraintTrackingWorker worker = new ConstraintTrackingWorker();
        Thread runner = new Thread(new ConstraintCheckTask(worker, doneWith("result")));
        synchronized (worker.mLock) {
            runner.start();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Polls for up to 10 s until runner is BLOCKED. The only monitor held here is mLock,
            // so that is what it waits on.
            while (runner.getState() != Thread.State.BLOCKED && System.nanoTime() < deadline) {
                Thread.sleep(1);
            }
            assertEquals(Thread.State.BLOCKED, runner.getState());
            // While the lock is held, the task has written nothing to mFuture.
            assertFalse(worker.mFuture.isDone());
        }
        // Leaving the synchronized block released mLock, so runner can now take it and complete
        // the future.
        runner.join(10_000);
        assertEquals("result", worker.mFuture.get(1, TimeUnit.SECONDS));
    }
}
