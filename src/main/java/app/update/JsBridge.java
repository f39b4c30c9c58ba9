package app.update;

import android.webkit.JavascriptInterface;

import cn.evralin.pan.MainActivity;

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
        d1.g_2.e(direction, "direction");
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new SwipeTask(direction, mainActivity));
    }
}
