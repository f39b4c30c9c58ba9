/*
 * Coroutine body that reports an update response that could not be parsed. It passes a fixed
 * IOException with the message "invalid update json" to the callback as (null, exception). It
 * carries no data besides the callback, so create only rebinds it to a new continuation, and
 * invoke runs that copy's invokeSuspend right away.
 */
package app.update;

import java.io.IOException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Reports an unparsable update response to the callback.
 */
public final class UpdateInvalidJsonContinuation extends ContinuationImpl implements Function2 {
    public final Lambda block;

    public UpdateInvalidJsonContinuation(Function2 binaryFunction, Continuation object) {
        super(object);
        this.block = (Lambda) binaryFunction;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        UpdateInvalidJsonContinuation continuationLambda01;
        Continuation object3 = (Continuation) object2;
        continuationLambda01 = (UpdateInvalidJsonContinuation) create(object3);

        Unit unit = Unit.INSTANCE;
        continuationLambda01.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation completion) {
        return new UpdateInvalidJsonContinuation((Function2) this.block, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // A new exception is built on each run, so separate reports never share one instance.
        IOException iOException = new IOException("invalid update json");
        ((Function2) this.block).invoke(null, iOException);
        return Unit.INSTANCE;
    }
}
