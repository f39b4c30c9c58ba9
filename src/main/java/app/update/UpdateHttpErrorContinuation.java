/*
 * Coroutine body that turns an unsuccessful HTTP response to the update request into an
 * IOException and passes it to the callback as (null, exception). The manual branch of
 * UpdateCheckHandler reports that as a failed check. invoke copies this object through create and
 * runs invokeSuspend immediately with Unit.
 */
package app.update;

import java.io.IOException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import okhttp3.Response;

/**
 * Reports an unsuccessful HTTP status of the update request to the callback.
 */
public final class UpdateHttpErrorContinuation extends ContinuationImpl implements Function2 {
    public final Lambda block;
    /**
     * Only the status code is read from it here.
     */
    public final Response response;

    public UpdateHttpErrorContinuation(Function2 binaryFunction, Response response, Continuation object) {
        super(object);
        // A Function2 that is not a Lambda subclass fails this cast with ClassCastException.
        this.block = (Lambda) binaryFunction;
        this.response = response;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        UpdateHttpErrorContinuation continuationLambda01;
        Continuation object3 = (Continuation) object2;
        continuationLambda01 = (UpdateHttpErrorContinuation) create(object3);

        Unit unit = Unit.INSTANCE;
        continuationLambda01.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation completion) {
        // The copy keeps the same callback and response, so each run reports the same status code.
        return new UpdateHttpErrorContinuation((Function2) this.block, this.response, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed Result is rethrown before the callback, so the callback is skipped in that
        // case.
        ResultKt.throwOnFailure(result);
        // The message reads like "http 404", using the response's status code.
        IOException iOException = new IOException("http " + this.response.code());
        ((Function2) this.block).invoke(null, iOException);
        return Unit.INSTANCE;
    }
}
