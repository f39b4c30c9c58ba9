package app.update;

import android.app.Dialog;
import android.view.View;

import cn.evralin.pan.MainActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (this.kind) {
            case 0:
                int init = MainActivity.INIT;
                dialog.dismiss();
                return;
            case 1:
                int init2 = MainActivity.INIT;
                dialog.dismiss();
                return;
            default:
                d1.g_2.e(dialog, "$dialog");
                dialog.dismiss();
                return;
        }
    }
}
