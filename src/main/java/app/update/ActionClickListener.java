/*
 * Click handler whose action code is fixed at construction. Code 0 opens a fixed web address. Code
 * 1 starts an update check unless one is running. Code 2 reopens the update dialog from the last
 * update details saved in preferences. Any other code hides the error view and restarts page
 * loading.
 */
package app.update;

import android.content.SharedPreferences;
import android.view.View;

import cn.evralin.pan.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                mainActivity.openUrl("https://www.cloudapp.example/");
                return;
            case 1:
                // checkingUpdate is set before the check launches, which prevents overlapping
                // checks; the progress indicator is shown at the same time.
                if (!mainActivity.checkingUpdate) {
                    mainActivity.checkingUpdate = true;
                    mainActivity.showUpdateProgress(true);
                    // The DelayedActivityTask receives the click time from
                    // System.currentTimeMillis.
                    UpdateCheckTaskKt.launchUpdateCheck(mainActivity, new UpdateCheckHandler(new DelayedActivityTask(System.currentTimeMillis(), mainActivity), mainActivity, 1));
                }
                return;
            case 2:
                // Rebuild the last known update from the stored preferences
                SharedPreferences preferences = UpdateUtils.getPrefs(mainActivity);
                int versionCode = preferences.getInt("last_known_version_code", -1);
                UpdateInfo latestUpdate = null;
                // A stored version code of zero or less, including the -1 default when nothing was
                // saved, leaves latestUpdate null, so no dialog appears.
                if (versionCode > 0) {
                    String versionName = preferences.getString("last_known_version_name", "");
                    String downloadUrl = preferences.getString("last_known_download_url", "");
                    String changelog = preferences.getString("last_known_changelog", "");
                    // Null strings from preferences become empty strings, and the force-update
                    // flag defaults to false.
                    latestUpdate = new UpdateInfo(versionName == null ? "" : versionName, versionCode,
                            downloadUrl == null ? "" : downloadUrl,
                            changelog == null ? "" : changelog,
                            preferences.getBoolean("last_known_force_update", false));
                }
                if (latestUpdate != null) {
                    UpdateUtils.showUpdateDialog(mainActivity, latestUpdate);
                    return;
                }
                return;
            default:
                mainActivity.getBinding().errorView.setVisibility(View.GONE);
                // The web view is made fully transparent and the loading view fully opaque and
                // visible before startLoading runs.
                mainActivity.getBinding().webView.setAlpha(0.0f);
                mainActivity.getBinding().loadingView.setAlpha(1.0f);
                mainActivity.getBinding().loadingView.setVisibility(View.VISIBLE);
                mainActivity.startLoading();
                return;
        }
    }
}
