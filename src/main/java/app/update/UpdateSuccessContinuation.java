/*
 * Coroutine body that delivers a fetched UpdateInfo to the callback as (info, null). Among these
 * continuations, it is the only path that fills the first argument. invoke ignores its own first
 * argument, copies this object through create onto the given continuation and runs invokeSuspend
 * at once.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Passes a fetched update to the callback.
 */
public final class UpdateSuccessContinuation extends ContinuationImpl implements Function2 {
    public final Lambda block;
    public final UpdateInfo info;

    public UpdateSuccessContinuation(Function2 binaryFunction, UpdateInfo update, Continuation continuation) {
        super(continuation);
        this.block = (Lambda) binaryFunction;
        this.info = update;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        UpdateSuccessContinuation updateSuccessContinuation;
        Continuation object3 = (Continuation) object2;
        updateSuccessContinuation = (UpdateSuccessContinuation) create(object3);

        Unit unit = Unit.INSTANCE;
        updateSuccessContinuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation completion) {
        return new UpdateSuccessContinuation((Function2) this.block, this.info, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed Result is rethrown here and the callback is skipped; the Unit passed by invoke
        // never throws.
        ResultKt.throwOnFailure(result);
        UpdateInfo info = this.info;
        ((Function2) this.block).invoke(info, null);
        return Unit.INSTANCE;
    }
}
