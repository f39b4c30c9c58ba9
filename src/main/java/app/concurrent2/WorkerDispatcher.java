/*
 * Limits the number of worker tasks submitted to a BaseScheduler at once to parallelism. dispatch
 * queues each block and, if the running count is below the limit, reserves a slot under the lock
 * and submits a WorkerTask with the next queued task. takeNextTask gives a slot back when the
 * queue is empty and reclaims it if a task arrived in the meantime. Delayed scheduling goes to the
 * scheduler when it implements DelaySupport, and to FallbackDelay otherwise.
 */
package app.concurrent2;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import app.concurrent.DelaySupport;
import app.concurrent.Dispatcher;
import app.concurrent.FallbackDelay;
import app.concurrent.PendingContinuation;
import app.coroutine.ExecutionContext;
import app.scheduler.BaseScheduler;
import app.work.WorkerTask;

public final class WorkerDispatcher extends Dispatcher implements DelaySupport {

    public static final AtomicIntegerFieldUpdater runningWorkersUpdater =
            AtomicIntegerFieldUpdater.newUpdater(WorkerDispatcher.class, "runningWorkers$volatile");

    public final BaseScheduler dispatcher;

    public final int parallelism;

    public final DelaySupport executorDelegate;

    public final TaskQueue queue;

    private volatile int runningWorkers$volatile;

    public final Object lock;

    public WorkerDispatcher(BaseScheduler dispatcher, int parallelism) {
        DelaySupport delegate;
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
        if ((Object) dispatcher instanceof DelaySupport) {
            delegate = (DelaySupport) (Object) dispatcher;
        } else {
            delegate = null;
        }
        this.executorDelegate = delegate == null ? FallbackDelay.instance : delegate;
        this.queue = new TaskQueue();
        this.lock = new Object();
    }

    @Override
    public final void schedule(PendingContinuation continuation) {
        this.executorDelegate.schedule(continuation);
    }

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        this.queue.add(block);
        // The unlocked check is a shortcut; the recheck under the lock stops two callers from both
        // taking the last slot.
        if (runningWorkersUpdater.get(this) >= this.parallelism) {
            return;
        }
        synchronized (this.lock) {
            if (runningWorkersUpdater.get(this) >= this.parallelism) {
                return;
            }
            runningWorkersUpdater.incrementAndGet(this);
        }
        // The slot is already reserved here. If other workers drained the queue, takeNextTask
        // releases the slot and nothing is submitted.
        Runnable nextTask = takeNextTask();
        if (nextTask == null) {
            return;
        }
        WorkerTask workerTask = new WorkerTask(this, nextTask, 6, false);
        this.dispatcher.dispatch(this, workerTask);
    }

    public final Runnable takeNextTask() {
        while (true) {
            Runnable taskRef = (Runnable) this.queue.poll();
            if (taskRef != null) return taskRef;

            synchronized (this.lock) {
                // Example with parallelism 1: a worker finds the queue empty and drops the count
                // to 0 while holding the lock. If a dispatcher had already added a task, the size
                // is now 1, so the count returns to 1 and polling resumes.
                runningWorkersUpdater.decrementAndGet(this);
                if (this.queue.size() == 0) {
                    return null;
                }
                runningWorkersUpdater.incrementAndGet(this);
            }
        }
    }
}
