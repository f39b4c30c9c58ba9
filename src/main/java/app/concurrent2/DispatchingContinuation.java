/*
 * Wraps a BaseContinuation so that resuming it either goes through a Dispatcher or runs inline on
 * the current thread's LocalLoop. resume stores the outcome in result, with failures wrapped as a
 * FailedState. If needsDispatch is true, it hands this object to the dispatcher. Otherwise it
 * either appends itself to the loop's queue or resumes the delegate directly inside its context
 * and then drains the loop. takeState later reads the stored result once and resets it to the
 * empty marker.
 */
package app.concurrent2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.collections.TaskDeque;
import app.concurrent.CancelledState;
import app.concurrent.CoroutineSupport;
import app.concurrent.Dispatcher;
import app.concurrent.FailedState;
import app.concurrent.LocalLoop;
import app.concurrent.LocalLoops;
import app.concurrent.QueuedTask;
import app.coroutine.BaseContinuation;
import app.coroutine.ExecutionContext;
import app.coroutine.Resumable;
import app.coroutine.StackFrame;
import app.result.Outcome;
import app.runtime.Checks;

public final class DispatchingContinuation extends QueuedTask implements StackFrame, Resumable {

    public static final AtomicReferenceFieldUpdater cancellableUpdater =
            AtomicReferenceFieldUpdater.newUpdater(DispatchingContinuation.class, Object.class, "_reusableCancellableContinuation$volatile");

    public final Dispatcher continuation;

    public final BaseContinuation delegate;

    public Object result;

    /**
     * Captured once from the delegate's context at construction and reused by enterContext on
     * every inline resume.
     */
    public final Object contextState;

    private volatile Object _reusableCancellableContinuation$volatile;

    public DispatchingContinuation(Dispatcher continuation, BaseContinuation delegate) {
        // resume overwrites this initial mode with 0 before each dispatch or enqueue.
        super(-1);
        this.continuation = continuation;
        this.delegate = delegate;
        this.result = CoroutineInternals.emptyResult;
        ExecutionContext context = delegate.context;
        Checks.notNull(context);
        this.contextState = CoroutineInternals.contextState(context);
    }

    @Override
    public final void cancelResult(Object takenState, CancellationException cause) {
        if (takenState instanceof CancelledState) {
            ((CancelledState) takenState).getClass();
            throw null;
        }
    }

    @Override
    public final void resume(Object result) {
        BaseContinuation delegate = this.delegate;
        ExecutionContext context = delegate.context;
        Checks.notNull(context);
        // Only the stored result uses the FailedState wrapper. The inline path below resumes the
        // delegate with the raw result.
        Throwable exception = Outcome.failureOf(result);
        Object wrapped = exception == null ? result : new FailedState(exception, false);
        Dispatcher dispatcher = this.continuation;
        if (dispatcher.needsDispatch()) {
            this.result = wrapped;
            this.mode = 0;
            dispatcher.dispatch(context, this);
            return;
        }
        LocalLoop eventLoop = LocalLoops.current();
        // At or above this use count, the task is not run nested: it is appended to the loop's
        // queue, which is created lazily on first use.
        if (eventLoop.useCount >= 4294967296L) {
            this.result = wrapped;
            this.mode = 0;
            TaskDeque queue = eventLoop.queue;
            if (queue == null) {
                queue = new TaskDeque();
                eventLoop.queue = queue;
            }
            queue.addLast(this);
        } else {
            eventLoop.incrementUseCount(true);
            try {
                ExecutionContext context2 = delegate.context;
                Checks.notNull(context2);
                // The delegate runs with its captured context state entered, and the previous
                // state is restored even if resume throws.
                Object oldState = CoroutineInternals.enterContext(context2, this.contextState);
                try {
                    delegate.resume(result);
                } finally {
                    CoroutineInternals.restoreContext(context2, oldState);
                }
                // Drains tasks queued on this loop, including any queued while the delegate ran,
                // until processNext reports that none remain.
                while (eventLoop.processNext()) { }
            } catch (Throwable throwable) {
                try {
                    handleFailure(throwable, null);
                } catch (Throwable failure) {
                    eventLoop.decrementUseCount();
                    throw failure;
                }
            }
            eventLoop.decrementUseCount();
        }
    }

    @Override
    public final Resumable delegateContinuation() {
        return this;
    }

    @Override
    public final StackFrame callerFrame() {
        BaseContinuation value = this.delegate;
        return value instanceof StackFrame ? (StackFrame) value : null;
    }

    @Override
    public final ExecutionContext getContext() {
        ExecutionContext context = this.delegate.context;
        Checks.notNull(context);
        return context;
    }

    @Override
    public final Object takeState() {
        // Hands out the pending result once; a second call without a new resume yields the empty
        // marker.
        Object result = this.result;
        this.result = CoroutineInternals.emptyResult;
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DispatchedContinuation[");
        Dispatcher dispatcher = this.continuation;
        sb.append(dispatcher);
        sb.append(", ");
        sb.append(CoroutineSupport.describe(this.delegate));
        sb.append(']');
        return sb.toString();
    }
}
