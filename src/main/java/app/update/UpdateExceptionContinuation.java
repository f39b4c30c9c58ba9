/*
 * Coroutine body that hands a caught exception to the update callback as (null, error). invoke
 * builds a fresh copy through create, bound to the given continuation, and runs its invokeSuspend
 * at once with Unit. The callback therefore fires before invoke returns.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Reports an exception thrown while fetching the update to the callback.
 */
public final class UpdateExceptionContinuation extends ContinuationImpl implements Function2 {
    public final Lambda block;

    public final Exception error;

    public UpdateExceptionContinuation(Function2 binaryFunction, Exception e, Continuation completion) {
        super(completion);
        // The callback is stored as a Lambda, so a Function2 that is not a Lambda subclass fails
        // here with ClassCastException.
        this.block = (Lambda) binaryFunction;
        this.error = e;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        UpdateExceptionContinuation continuationLambda01;
        Continuation object3 = (Continuation) object2;
        // The first argument is ignored; only the continuation is used.
        continuationLambda01 = (UpdateExceptionContinuation) create(object3);

        Unit unit = Unit.INSTANCE;
        continuationLambda01.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation completion) {
        return new UpdateExceptionContinuation((Function2) this.block, this.error, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if resumed with a failed Result; the Unit passed by invoke goes straight
        // through.
        ResultKt.throwOnFailure(result);
        Exception exception = this.error;
        ((Function2) this.block).invoke(null, exception);
        return Unit.INSTANCE;
    }
}
