/*
 * A dismiss listener whose callback takes no action, so attaching it changes nothing when a dialog
 * closes.
 */
package app.update;

import android.content.DialogInterface;

public final class DialogDismissLogger implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
    }
}
