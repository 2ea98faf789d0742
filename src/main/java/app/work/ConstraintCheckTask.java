package app.work;

import androidx.work.ListenableWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.common.util.concurrent.ListenableFuture;

public final class ConstraintCheckTask implements Runnable {
    public final ConstraintTrackingWorker worker;
    public final ListenableFuture future;

    public ConstraintCheckTask(ConstraintTrackingWorker worker, ListenableFuture future) {
        this.worker = worker;
        this.future = future;
    }

    @Override
    public final void run() {
        ConstraintTrackingWorker worker = this.worker;
        ListenableFuture future = this.future;
        // Reading the flag and completing the future happen under the same lock, so the check and
        // the completion cannot interleave with other holders of worker.mLock.
        synchronized (worker.mLock) {
            if (worker.mAreConstraintsUnmet) {
                worker.mFuture.set(new ListenableWorker.Result.Retry());
            } else {
                worker.mFuture.setFuture(future);
            }
        }
    }
}
