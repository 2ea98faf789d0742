package app.threading;

// Runs work off the main thread.
public interface Rand {
    /**
     * The runnable may still be pending when this call returns.
     */
    void executeOnBackgroundThread(Runnable runnable);
}
