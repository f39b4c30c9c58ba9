package m;

import f0.b0_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class a_2 extends b0_2 {
    public static volatile a_2 k;
    public final Object j;
    public ExecutorService l;

    // Kind 1 holds a plain lock object and keeps the worker pool it starts, any other kind wraps a kind-1 instance
    public a_2(int i) {
        super();
        switch (i) {
            case 1:
                j = new Object();
                l = Executors.newFixedThreadPool(4, new b_2());
                return;
            default:
                j = new a_2(1);
                return;
        }
    }

    /**
     * Builds the shared kind-0 instance once using double-checked locking; k is volatile, so the
     * unlocked check sees a fully built instance.
     */
    public static a_2 w() {
        if (k != null) return k;
        synchronized (a_2.class) {
            if (k == null) {
                k = new a_2(0);
            }
            return k;
        }
    }
}
