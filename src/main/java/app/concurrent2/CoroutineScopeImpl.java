/*
 * Wraps an ExecutionContext as a Scope, keeping the reference unchanged and printing it inside
 * CoroutineScope(coroutineContext=...) in toString.
 */
package app.concurrent2;

import app.concurrent.Scope;
import app.coroutine.ExecutionContext;

public final class CoroutineScopeImpl implements Scope {

    public final ExecutionContext context;

    public CoroutineScopeImpl(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public final String toString() {
        return "CoroutineScope(coroutineContext=" + this.context + ')';
    }
}
