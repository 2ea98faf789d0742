// Stand-in for androidx.work (not rebuilt): only the retry result ConstraintCheckTask hands on.
package androidx.work;

public abstract class ListenableWorker {
    public static class Result {
        public static class Retry extends Result {
            public Retry() {
            }
        }
    }
}
