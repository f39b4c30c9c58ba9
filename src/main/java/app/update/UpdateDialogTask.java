/*
 * Runnable whose behaviour is chosen by the constructor that built it, so argument order matters.
 * The (activity, message) form shows an untitled update dialog with the message and two buttons.
 * The (message, activity) form reads the message as a scroll direction and hides or shows the
 * activity's bars.
 */
package app.update;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import kotlin.jvm.internal.Ref;

public final class UpdateDialogTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;

    public UpdateDialogTask(MainActivity mainActivity, String str) {
        this.kind = 0;
        this.activity = mainActivity;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String str = this.message;
        switch (this.kind) {
            case 0:
                Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View inflate = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_update, null);
                dialog.setContentView(inflate);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // The back key can close the dialog, but a touch outside it cannot.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                ((TextView) inflate.findViewById(R.id.tv_message)).setText(str);
                // Mutable flag holder shared with the now button's listener, which also receives
                // the dialog and the message.
                final Ref.BooleanRef holder = new Ref.BooleanRef();
                ((TextView) inflate.findViewById(R.id.btn_hd_now)).setOnClickListener(new ButtonClickListener(holder, dialog, mainActivity, str));
                ((TextView) inflate.findViewById(R.id.btn_more_hd)).setOnClickListener(new DismissClickListener(dialog, 0));
                dialog.setOnDismissListener(new DialogDismissLogger());
                dialog.show();
                return;
            default:
                // Only the exact strings up and down are acted on; any other message does nothing.
                if (str.equals("up")) {
                    // Bars come back only after two consecutive upward scrolls
                    if (!mainActivity.barsHidden || ++mainActivity.scrollUpCount < 2) {
                        return;
                    }
                    mainActivity.scrollUpCount = 0;
                    mainActivity.setBarsHidden(false);
                    return;
                } else if (str.equals("down")) {
                    // Every down resets the up count, so the two ups must be consecutive; it then
                    // hides the bars unless they are already hidden.
                    mainActivity.scrollUpCount = 0;
                    if (mainActivity.barsHidden) {
                        return;
                    }
                    mainActivity.setBarsHidden(true);
                    return;
                } else {
                    return;
                }
        }
    }

    public UpdateDialogTask(String str, MainActivity mainActivity) {
        this.kind = 1;
        this.message = str;
        this.activity = mainActivity;
    }
}
