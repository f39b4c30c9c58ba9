/*
 * Lifecycle observer that attaches one key's callback and contract to an ActivityResultRegistry as
 * the owner starts, stops and is destroyed. On ON_START it puts the pair in the registry's
 * callbacks map and delivers any result already waiting for the key. It checks pendingResults
 * first, passing that value through unchanged, then storedResults, whose raw ActivityResult the
 * contract parses. ON_STOP only removes the callback, and ON_DESTROY unregisters the key.
 */
package app.result;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.backpress.ActivityResultRegistry;

import app.contract.ActivityResultContract;

import java.util.HashMap;

public final class ActivityResultObserver implements LifecycleEventObserver {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;
    public final String key;
    public final ActivityResultRegistry registry;

    public ActivityResultObserver(ActivityResultRegistry activityResultRegistry, String str, ActivityResultCallback activityResultCallback, ActivityResultContract activityResultContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.callback = activityResultCallback;
        this.contract = activityResultContract;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        boolean equals = Lifecycle.Event.ON_START.equals(event);
        ActivityResultRegistry activityResultRegistry = this.registry;
        String str = this.key;
        if (equals) {
            activityResultRegistry.callbacks.put(str, new CallbackContractPair(this.callback, this.contract));
            HashMap hashMap = activityResultRegistry.pendingResults;
            if (hashMap.containsKey(str)) {
                // The entry is removed before the callback runs, so a waiting result is handed
                // over once even if the callback reaches back into the registry.
                Object remove = hashMap.get(str);
                hashMap.remove(str);
                this.callback.onActivityResult(remove);
            }
            Bundle bundle = activityResultRegistry.storedResults;
            ActivityResult activityResult = (ActivityResult) bundle.getParcelable(str);
            if (activityResult != null) {
                bundle.remove(str);
                this.callback.onActivityResult(this.contract.parseResult(activityResult.resultCode, activityResult.data));
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            // ON_STOP leaves unregistering to ON_DESTROY, so a later ON_START puts the same
            // callback and contract back.
            activityResultRegistry.callbacks.remove(str);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            activityResultRegistry.unregister(str);
        }
    }
}
