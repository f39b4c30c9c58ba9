package app.update;

import android.content.DialogInterface;

import cn.evralin.pan.MainActivity;

public final class DialogDismissLogger implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        int init = MainActivity.INIT;
    }
}
