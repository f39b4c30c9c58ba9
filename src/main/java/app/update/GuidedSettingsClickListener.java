/*
 * Click handler for a guidance dialog: kind 0 leads to notification settings, and any other kind
 * leads to battery-optimisation settings. Each path first saves its guidance flag and dismisses
 * the dialog. It then starts a specific settings screen if one resolves, falling back to the app's
 * details screen. A long toast confirms a launch, and a short error toast appears when even the
 * fallback cannot start.
 */
package app.update;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import kotlin.collections.ArraysKt;
import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;

public final class GuidedSettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SharedPreferences preferences;
    public final Dialog dialog;
    public final MainActivity activity;

    public GuidedSettingsClickListener(SharedPreferences sharedPreferences, Dialog dialog, MainActivity mainActivity, int i) {
        this.kind = i;
        this.preferences = sharedPreferences;
        this.dialog = dialog;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SharedPreferences prefs = this.preferences;
        MainActivity mainActivity = this.activity;
        Dialog dialog = this.dialog;
        switch (this.kind) {
            case 0:
                prefs.edit().putBoolean("guided_live_update", true).apply();
                dialog.dismiss();
                // Try each notification settings screen, first without and then with a package URI
                for (String str : ArraysKt.asList(new String[]{"android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS", "android.settings.APP_NOTIFICATION_SETTINGS"})) {
                    for (Boolean bool : ArraysKt.asList(new Boolean[]{Boolean.FALSE, Boolean.TRUE})) {
                        boolean booleanValue = bool.booleanValue();
                        try {
                            Intent intent = new Intent(str);
                            // The package-name extra is set on every attempt; only the data URI
                            // varies.
                            intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                            if (booleanValue) {
                                intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                            }
                            // An attempt that does not resolve, or that throws while being built
                            // or started, moves on to the next combination.
                            if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                                mainActivity.startActivity(intent);
                                Toast.makeText(mainActivity, R.string.guided_actions_toast, Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (Exception unused) {
                        }
                    }
                }
                // Reached only when no combination was launched. The details screen is started
                // without resolving it first, so a missing screen shows up as an exception and
                // triggers the error toast.
                try {
                    Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName()));
                    mainActivity.startActivity(intent2);
                    Toast.makeText(mainActivity, R.string.guided_actions_toast, Toast.LENGTH_LONG).show();
                    return;
                } catch (Exception unused2) {
                    Toast.makeText(mainActivity, R.string.guided_actions_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                prefs.edit().putBoolean("guided_battery", true).apply();
                dialog.dismiss();
                try {
                    Intent intent3 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    // The battery-optimisation screen is started only if it resolves. If it does
                    // not resolve, or if starting it throws, control drops to the details-screen
                    // fallback below.
                    if (intent3.resolveActivity(mainActivity.getPackageManager()) != null) {
                        mainActivity.startActivity(intent3);
                        Toast.makeText(mainActivity, R.string.guided_battery_toast, Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception unused3) {
                }
                try {
                    mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName())));
                    Toast.makeText(mainActivity, R.string.guided_battery_toast, Toast.LENGTH_LONG).show();
                    return;
                } catch (Exception unused4) {
                    Toast.makeText(mainActivity, R.string.guided_actions_error, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
