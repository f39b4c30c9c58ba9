/*
 * Exposes methods to page JavaScript. Scroll calls take no action. Swipe calls reject a null
 * direction and post the work to the activity's handler, off the bridge thread where WebView
 * delivers these calls.
 */
package app.update;

import android.webkit.JavascriptInterface;

import cn.evralin.pan.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @JavascriptInterface
    public final void onScroll() {
    }

    @JavascriptInterface
    public final void onSwipe(String direction) {
        Intrinsics.checkNotNullParameter(direction, "direction");
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new UpdateDialogTask(direction, mainActivity));
    }
}
