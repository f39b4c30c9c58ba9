/*
 * Doubly linked node whose links are read and changed only through the two static field updaters;
 * a closed marker in the next slot is read as no successor. removeNode splices this node out. It
 * finds the nearest predecessor not marked removed and the nearest successor that is not removed
 * or has no successor of its own. It then moves that successor's prev link with compare-and-set
 * and afterwards sets the predecessor's next link. Subclasses define removal through isRemoved.
 */
package app.concurrent2;

import app.common.Marker;
import app.runtime.Checks;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class LinkedNode {

    public static final AtomicReferenceFieldUpdater nextUpdater =
            AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, Object.class, "_next$volatile");

    public static final AtomicReferenceFieldUpdater prevUpdater =
            AtomicReferenceFieldUpdater.newUpdater(LinkedNode.class, Object.class, "_prev$volatile");

    private volatile Object _next$volatile;

    private volatile Object _prev$volatile;

    /**
     * A new node starts with prev pointing at the list head and a null next link.
     */
    public LinkedNode(ListHead listHead) {
        _prev$volatile = listHead;
    }

    // Unlinks this node from its neighbours
    public final void removeNode() {
        Object next = nextUpdater.get(this);
        Marker closed = CoroutineInternals.closedMarker;
        // nothing to do while this node has no successor
        if ((next == closed ? null : (LinkedNode) next) == null) {
            return;
        }

        // Loop until node is removed
        retry:
        while (true) {
            LinkedNode prev;
            // look for a predecessor that is not removed
            for (prev = (LinkedNode) prevUpdater.get(this); prev != null && prev.isRemoved(); prev = (LinkedNode) prevUpdater.get(prev)) {
            }
            Object nextValue = nextUpdater.get(this);
            LinkedNode next2 = nextValue == closed ? null : (LinkedNode) nextValue;
            Checks.notNull(next2);
            // skip removed successors
            while (next2.isRemoved()) {
                Object next2NextValue = nextUpdater.get(next2);
                LinkedNode next2Next = next2NextValue == closed ? null : (LinkedNode) next2NextValue;
                // Stops at a removed node that has no successor, so next2 can still be a removed
                // node after this loop.
                if (next2Next == null) break;
                next2 = next2Next;
            }
            while (true) {
                Object next2Prev = prevUpdater.get(next2);
                // A null prev on next2 stays null; any other value is replaced by the predecessor
                // found above.
                LinkedNode compareTargetPrev = next2Prev == null ? null : prev;
                do {
                    // A failed compare-and-set is retried while next2's prev still holds the value
                    // just read. Once that value changes, the enclosing loop rereads it and
                    // recomputes the target.
                    if (prevUpdater.compareAndSet(next2, next2Prev, compareTargetPrev)) {
                        if (prev != null) {
                            nextUpdater.set(prev, next2);
                        }
                        // retry if next2 node was removed and still has a successor
                        if (next2.isRemoved()) {
                            Object nextNextNode = nextUpdater.get(next2);
                            if ((nextNextNode == closed ? null : (LinkedNode) nextNextNode) != null) {
                                continue retry;
                            }
                        }
                        // retry if prev node was removed
                        if (prev != null && prev.isRemoved()) continue retry;

                        return;
                    }
                } while (prevUpdater.get(next2) == next2Prev);
            }
        }

    }

    public abstract boolean isRemoved();
}
