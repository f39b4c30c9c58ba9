/*
 * Handle that ties one OnBackPressedCallback to its OnBackPressedDispatcher. cancel removes the
 * callback from the dispatcher's callbackStack and clears the dispatcher's currentCallback when
 * that is this callback. It then removes this handle from the callback's cancellables, and fires
 * and drops the callback's enabledChangedListener.
 */
package app.backpress;

import app.activity.OnBackPressedCallback;

import app.internal.Intrinsics;

import app.callbacks.Function0;

public final class OnBackPressedCancellable implements Cancellable {
    public final OnBackPressedCallback callback;

    public final OnBackPressedDispatcher dispatcher;

    public OnBackPressedCancellable(OnBackPressedDispatcher onBackPressedDispatcher, OnBackPressedCallback onBackPressedCallback) {
        Intrinsics.checkNotNullParameter(onBackPressedCallback, "onBackPressedCallback");
        this.dispatcher = onBackPressedDispatcher;
        this.callback = onBackPressedCallback;
    }

    @Override
    public final void cancel() {
        OnBackPressedDispatcher onBackPressedDispatcher = this.dispatcher;
        onBackPressedDispatcher.callbackStack.remove(this.callback);
        if (Intrinsics.areEqual(onBackPressedDispatcher.currentCallback, this.callback)) {
            this.callback.getClass();
            onBackPressedDispatcher.currentCallback = null;
        }
        OnBackPressedCallback onBackPressedCallback = this.callback;
        onBackPressedCallback.cancellables.remove(this);
        // The listener is invoked and then set to null, so a second cancel finds none to run.
        Function0 function0 = (Function0) onBackPressedCallback.enabledChangedListener;
        if (function0 != null) {
            function0.invoke();
        }
        onBackPressedCallback.enabledChangedListener = null;
    }
}
