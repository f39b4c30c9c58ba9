/*
 * Launcher bound to a registry, a key and a contract. launch2 looks the key up in the registry's
 * keyToRequestCode map, marks the key pending, and hands the request code, contract and input to
 * the registry's onLaunch. An unregistered key throws IllegalStateException before anything is
 * marked.
 */
package app.result;

import app.shared.ListsKt;

import app.backpress.ActivityResultRegistry;

import app.contract.ActivityResultContract;

import java.io.Serializable;

public final class ActivityResultLauncher extends ListsKt {
    public final String key;
    public final ActivityResultRegistry registry;
    public final ActivityResultContract contract;

    public ActivityResultLauncher(ActivityResultRegistry activityResultRegistry, String str, ActivityResultContract activityResultContract) {
        super(0);
        this.registry = activityResultRegistry;
        this.key = str;
        this.contract = activityResultContract;
    }

    public final void launch2(Object obj) {
        ActivityResultRegistry activityResultRegistry = this.registry;
        Integer num = (Integer) activityResultRegistry.keyToRequestCode.get(this.key);
        ActivityResultContract activityResultContract = this.contract;
        if (num != null) {
            // The key is marked pending before onLaunch runs; if onLaunch throws, the mark is
            // removed and the exception rethrown, so a failed launch leaves no pending key behind.
            activityResultRegistry.pendingKeys.add(this.key);
            try {
                activityResultRegistry.onLaunch(num.intValue(), activityResultContract, (Serializable) obj);
                return;
            } catch (Exception e) {
                activityResultRegistry.pendingKeys.remove(this.key);
                throw e;
            }
        }
        throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + activityResultContract + " and input " + obj + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
    }
}
