/*
 * A zero-argument function that does nothing and returns Unit; INSTANCE is one shared copy built
 * with arity 0.
 */
package app.update;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConstantResultLambda extends Lambda implements Function0 {
    public static final ConstantResultLambda INSTANCE = new ConstantResultLambda(0);

    public ConstantResultLambda(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
