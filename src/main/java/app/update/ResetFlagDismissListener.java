/*
 * On dismiss, clears the activity's dialogShowing flag at once and posts an ActivityTask with code
 * 6 to the activity's handler, to run 500 ms later.
 */
package app.update;

import android.content.DialogInterface;

import cn.evralin.pan.MainActivity;

public final class ResetFlagDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public ResetFlagDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.dialogShowing = false;
        mainActivity.handler.postDelayed(new ActivityTask(mainActivity, 6), 500L);
    }
}
