/*
 * Wraps the supplied ExecutorService in a SerialExecutor for background work and offers an
 * executor that posts runnables to the main thread's Looper through mainHandler.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import app.concurrent.SerialExecutor;

public final class TaskExecutor implements Rand {
    public final SerialExecutor serialExecutor;
    /**
     * mainHandler is declared after this field but is only read when execute runs, by which time
     * construction has set it.
     */
    public final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();

    private final class MainThreadExecutor implements Executor {
        @Override // java.util.concurrent.Executor
        public final void execute(Runnable runnable) {
            TaskExecutor.this.mainHandler.post(runnable);
        }
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TaskExecutor(ExecutorService backgroundExecutor) {
        this.serialExecutor = new SerialExecutor(backgroundExecutor);
    }

    public final void executeOnBackgroundThread(Runnable runnable) {
        this.serialExecutor.execute(runnable);
    }
}
