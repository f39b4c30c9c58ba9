/*
 * ListsKt subclass holding an ActivityResultRegistry and a String key, both set once in the
 * constructor, with no methods of its own.
 */
package app.result;

import app.shared.ListsKt;

import app.backpress.ActivityResultRegistry;

import app.contract.ActivityResultContract;

public final class ActivityResultLauncherStub extends ListsKt {
    public final String key;
    public final ActivityResultRegistry registry;

    public ActivityResultLauncherStub(ActivityResultRegistry activityResultRegistry, String str, ActivityResultContract activityResultContract) {
        super(0);
        this.registry = activityResultRegistry;
        this.key = str;
    }
}
