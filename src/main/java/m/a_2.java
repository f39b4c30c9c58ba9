package m;

import f0.b0_2;

import java.util.concurrent.Executors;

public final class a_2 extends b0_2 {
    public static volatile a_2 k;
    public final Object j;

    // Kind 1 holds a plain lock object and starts the worker pool, any other kind wraps a kind-1 instance
    public a_2(int i) {
        super();
        switch (i) {
            case 1:
                j = new Object();
                Executors.newFixedThreadPool(4, new b_2());
                return;
            default:
                j = new a_2(1);
                return;
        }
    }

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
