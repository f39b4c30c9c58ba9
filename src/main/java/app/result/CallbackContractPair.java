/*
 * Holder with two final fields pairing a result callback with the contract that parses results for
 * it; the observer stores one per key in the registry's callbacks map.
 */
package app.result;

import app.contract.ActivityResultContract;

public final class CallbackContractPair {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public CallbackContractPair(ActivityResultCallback activityResultCallback, ActivityResultContract activityResultContract) {
        this.callback = activityResultCallback;
        this.contract = activityResultContract;
    }
}
