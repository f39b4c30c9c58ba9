/*
 * Function reference that, when invoked, casts its receiver to OnBackPressedDispatcher, calls
 * onBackPressed and returns Unit. The constructor passes its first six arguments to
 * FunctionReference and stores the seventh as kind; every kind value leads to the same call.
 */
package app.backpress;

import app.runtime.Unit;

import app.callbacks.Function0;

import app.internal.FunctionReference;

public final class DispatcherInvoker extends FunctionReference implements Function0 {
    public final int kind;

    public DispatcherInvoker(int i, Object obj, Class cls, String str, String str2, int i2, int i3) {
        super(i, obj, cls, str, str2, i2);
        this.kind = i3;
    }

    @Override // app.callbacks.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((OnBackPressedDispatcher) this.receiver).onBackPressed();
                return Unit.INSTANCE;
            default:
                ((OnBackPressedDispatcher) this.receiver).onBackPressed();
                return Unit.INSTANCE;
        }
    }
}
