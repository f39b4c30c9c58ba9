/*
 * Settles one shared value a single time. decide builds a candidate through createDecision and
 * installs it with compare-and-set only while the slot still holds the undecided marker. Several
 * callers may each compute a candidate, but only one is installed. Every caller then passes that
 * installed value to onDecided and returns it.
 */
package app.concurrent2;

import app.common.Marker;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class ConsensusDecider extends DeciderBase {

    /**
     * All reads and compare-and-set calls on the decided value go through this updater over
     * _consensus$volatile.
     */
    public static final AtomicReferenceFieldUpdater consensusUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ConsensusDecider.class, Object.class, "_consensus$volatile");

    /**
     * Starts as the undecided marker. This class replaces it only by compare-and-set from
     * undecided, so once it is decided it never changes back here.
     */
    private volatile Object _consensus$volatile = CoroutineInternals.undecided;

    public abstract Marker createDecision(Object data);

    public abstract void onDecided(Object data, Object consensus);

    @Override
    public final Object decide(Object data) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = consensusUpdater;
        Object obj = atomicReferenceFieldUpdater.get(this);
        Marker undecided = CoroutineInternals.undecided;
        Object decidedValue;
        // If another caller has already decided, createDecision is skipped and the existing value
        // goes straight to onDecided.
        if (obj == undecided) {
            decidedValue = createDecision(data);
            obj = atomicReferenceFieldUpdater.get(this);
            if (obj == undecided) {
                // The compare-and-set is retried only while the slot still reads undecided. Once a
                // different value appears, this caller's candidate is dropped and the installed
                // value is reread and used instead.
                do {
                    if (atomicReferenceFieldUpdater.compareAndSet(this, undecided, decidedValue)) {
                        obj = decidedValue;
                        onDecided(data, obj);
                        return obj;
                    }
                } while (atomicReferenceFieldUpdater.get(this) == undecided);
                obj = atomicReferenceFieldUpdater.get(this);
            }
        }
        onDecided(data, obj);
        return obj;
    }
}
