/*
 * Turns an update-check result into UI. The result arrives as an (UpdateInfo, Throwable) pair, and
 * the continuations in this package fill one of the two and leave the other null. Kind 0 runs its
 * owner, then shows the dialog only for a newer version that is forced or not marked ignored.
 * Other kinds run their owner and always report the outcome, either by toast or by dialog. Both
 * branches rely on UpdateUtils for the installed version code and for the dialog.
 */
package app.update;

import android.content.Context;
import android.widget.Toast;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Handles the result of an update check: kind 0 is the silent check on start, any other kind the manual check.
 */
public final class UpdateCheckHandler extends Lambda implements Function2 {
    public final int kind;
    public final Lambda owner;
    public final Context context;

    public UpdateCheckHandler(Lambda cancel, Context context, int kind) {
        super(2);
        this.kind = kind;
        this.owner = cancel;
        this.context = context;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        switch (this.kind) {
            // Silent check: owner is a Function0 and context must be a MainActivity, or the
            // casts throw.
            case 0: {
                UpdateInfo info = (UpdateInfo) object1;
                Throwable throwable = (Throwable) object2;
                ((Function0) this.owner).invoke();
                if (throwable == null && info != null) {
                    MainActivity activity = (MainActivity) this.context;
                    int currentVersion = UpdateUtils.getVersionCode(activity);
                    int versionCode = info.versionCode;
                    if (versionCode > currentVersion) {
                        // -1 is the fallback when no version has been ignored yet;
                        // UpdateDismissListener stores a real version code under this key.
                        int ignoredVersion = UpdateUtils.getPrefs(activity).getInt("ignored_version_code", -1);
                        // Example: installed 12, offered 13, ignored 13 shows nothing unless
                        // forceUpdate is true. An offer of 14 shows the dialog again because it
                        // differs from the ignored code.
                        if (info.forceUpdate || versionCode != ignoredVersion) {
                            UpdateUtils.showUpdateDialog(activity, info);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                UpdateInfo info1 = (UpdateInfo) object1;
                Throwable throwable = (Throwable) object2;
                ((DelayedActivityTask) this.owner).invoke();
                Context context = this.context;
                // Unlike the silent branch, a failure is reported here. A null result with no
                // error counts as up to date, the same as a version that is not newer than the
                // installed one.
                if (throwable != null) {
                    Toast.makeText(context, R.string.update_check_failed, Toast.LENGTH_SHORT).show();
                } else if (info1 != null) {
                    int currentVersion = UpdateUtils.getVersionCode(context);
                    if (info1.versionCode > currentVersion) {
                        UpdateUtils.showUpdateDialog(context, info1);
                    } else {
                        Toast.makeText(context, R.string.update_latest, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.update_latest, Toast.LENGTH_SHORT).show();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
