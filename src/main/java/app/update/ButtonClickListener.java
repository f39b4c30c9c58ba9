package app.update;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.evralin.pan.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * One listener class for two dialog buttons; type picks the branch, and owner and argument hold
 * the activity and URL for type 0, or the update info and context for type 1.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int type;
    public final Ref.BooleanRef handled;
    public final Dialog dialog;
    public final Object owner;
    public final Object argument;

    // Type 0 opens a URL in the web view
    public ButtonClickListener(Ref.BooleanRef handled, Dialog dialog, MainActivity mainActivity, String url) {
        this.type = 0;
        this.handled = handled;
        this.dialog = dialog;
        this.owner = mainActivity;
        this.argument = url;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        Ref.BooleanRef handled = this.handled;
        Object argument = this.argument;
        Object owner = this.owner;
        switch (this.type) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                String url = (String) argument;
                // The shared flag is set before the dismiss, so anything reading it during the
                // dismiss sees the click as handled.
                handled.element = true;
                dialog.dismiss();
                mainActivity.getBinding().webView.loadUrl(url);
                mainActivity.getBinding().webContainer.setVisibility(View.VISIBLE);
                mainActivity.getBinding().errorView.setVisibility(View.GONE);
                return;
            default:
                UpdateInfo updateInfo = (UpdateInfo) owner;
                Intrinsics.checkNotNullParameter(updateInfo, "$info");
                Context context = (Context) argument;
                if (!updateInfo.forceUpdate) {
                    UpdateUtils.getPrefs(context).edit().putInt("ignored_version_code", updateInfo.versionCode).apply();
                }
                // The flag stops a dialog that was already handled from being dismissed a second
                // time.
                if (!handled.element) {
                    handled.element = true;
                    dialog.dismiss();
                }
                return;
        }
    }

    // Type 1 closes the update dialog and remembers the skipped version unless it is mandatory
    public ButtonClickListener(UpdateInfo updateInfo, Context context, Ref.BooleanRef handled, Dialog dialog) {
        this.type = 1;
        this.owner = updateInfo;
        this.argument = context;
        this.handled = handled;
        this.dialog = dialog;
    }
}
