// Stand-in for androidx.work (not rebuilt): the lock (mLock), the retry flag (mAreConstraintsUnmet)
// and the result future (mFuture) that ConstraintCheckTask works on.
package androidx.work.impl.workers;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

/**
 * Made with no arguments; the library's worker takes a Context and WorkerParameters.
 */
public class ConstraintTrackingWorker extends ListenableWorker {
    public final Object mLock = new Object();
    public volatile boolean mAreConstraintsUnmet;
    public final SettableFuture mFuture = new SettableFuture();
}
