/*
 * On cancel, writes both guided_live_update and guided_battery as true in a single editor,
 * committed asynchronously by apply.
 */
package app.update;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class GuidedPrefsCancelListener implements DialogInterface.OnCancelListener {
    public final SharedPreferences preferences;

    public GuidedPrefsCancelListener(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.preferences.edit().putBoolean("guided_live_update", true).putBoolean("guided_battery", true).apply();
    }
}
