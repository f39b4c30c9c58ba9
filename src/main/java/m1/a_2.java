/*
 * Holds one volatile state object set at construction. A shared field updater allows atomic
 * compare-and-set on that object, and an int field sits alongside it.
 */
package m1;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class a_2 extends n1.a_2 {
    public static final AtomicReferenceFieldUpdater c = AtomicReferenceFieldUpdater.newUpdater(a_2.class, Object.class, "_state$volatile");
    public int b;
    private volatile Object _state$volatile;

    public a_2(Object obj) {
        _state$volatile = obj;
    }
}
