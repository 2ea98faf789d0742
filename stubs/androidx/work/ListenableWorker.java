// Stand-in for androidx.work (not rebuilt): only the retry result ConstraintCheckTask hands on.
package androidx.work;

public abstract class ListenableWorker {
    public static class a_2 {
        public static class b_2 extends a_2 {
            public b_2() {
            }
        }
    }
}
