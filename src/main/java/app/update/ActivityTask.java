/*
 * Runs one of several MainActivity actions, chosen by the kind number fixed at construction, so a
 * single Runnable type can be posted to handlers, the UI thread or animation end actions. The
 * kinds cover dock drag and press updates, showing and hiding the loading and error overlays,
 * timeout handling, content reloads, WebView cache clearing and injecting two bundled scripts.
 * Some kinds chain to others: kind 3 posts kind 7 through runOnUiThread, and kind 13 runs kind 14
 * when its fade-out ends. Every kind reads and writes fields of the single activity given to the
 * constructor.
 */
package app.update;

import android.view.View;
import android.widget.Toast;

import app.download.ApkInstaller;
import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run. Kind 14, and any value outside 0 to 13, reaches the default
     * branch, which hides the loading view.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PageMode homeTab = PageMode.HOME;
        final MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                JellyDockAnimator jellyDockAnimator = activity.jellyDockAnimator;
                if (jellyDockAnimator == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("jellyDockAnimator");
                    throw null;
                }
                // The stretch vector is zero, so its length in onDrag is not above 1 and the
                // stretch drops to 0. Only the offset follows the drag: for example, a drag of 100
                // gives 12 px before clamping.
                jellyDockAnimator.onDrag(0.0f, 0.0f, activity.dragX - activity.dragStartX,
                        activity.pointerY - activity.dockCenterY);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ApkInstaller.showInstallGuide(activity);
                return;
            case 2:
                activity.runDeferredAction();
                return;
            case 3:
                // Failures while clearing the cache are swallowed, so kind 7 is still posted
                // afterwards.
                try {
                    activity.getBinding().webView.clearCache(true);
                } catch (Exception unused) {
                }
                // Kind 7 goes through runOnUiThread and checks that the activity is still alive
                // before it calls onCacheCleared.
                activity.runOnUiThread(new ActivityTask(activity, 7));
                return;
            case 4:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Only the about page hides its loading view here; on any other page this kind
                // does nothing.
                if (activity.currentPage == PageMode.ABOUT) {
                    activity.getBinding().aboutLoadingView.setVisibility(View.GONE);
                    return;
                }
                return;
            case 5:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // On the home page a failed load replaces the loading view with the error view.
                if (activity.currentPage == homeTab) {
                    activity.getBinding().loadingView.setVisibility(View.GONE);
                    activity.getBinding().errorView.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            case 6:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.reloadContent();
                return;
            case 7:
                // Skips the callback once the activity is finishing or destroyed, because kind 3
                // posts this kind and it may run later.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.onCacheCleared();
                return;
            case 8:
                // Cleared first and unconditionally, whether or not the drag has been released.
                activity.frameScheduled = false;
                if (!activity.dragReleased) {
                    JellyDockAnimator jellyDockAnimator2 = activity.jellyDockAnimator;
                    if (jellyDockAnimator2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("jellyDockAnimator");
                        throw null;
                    }
                    // Unlike kind 0, this passes the velocity as the stretch vector. At density 2,
                    // a velocity of 300 by 400 has length 500, which over the 1200 px range gives
                    // a stretch of about 0.42.
                    jellyDockAnimator2.onDrag(activity.velocityX, activity.velocityY,
                            activity.dragX - activity.dragStartX, activity.pointerY - activity.dockCenterY);
                    return;
                }
                return;
            case 9:
                // Reloads only when content has not loaded yet, so posting this again after a
                // successful load has no effect.
                if (activity.isContentLoaded()) {
                    return;
                }
                activity.reloadContent();
                return;
            case 10:
                // Acts only while a load is still marked as in progress, so a timeout for a load
                // that already finished does nothing.
                if (activity.isLoading) {
                    activity.handleTimeout();
                    Toast.makeText(activity, R.string.load_timeout, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case 11:
                JellyDockAnimator jellyDockAnimator3 = activity.jellyDockAnimator;
                if (jellyDockAnimator3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("jellyDockAnimator");
                    throw null;
                }
                // Passing pressed and disabled together gives the dock its smallest press scale,
                // 0.94, and the indicator switches to its pressed look.
                jellyDockAnimator3.onPressChanged(true, true);
                activity.getBinding().liquidIndicator.setPressedVisual(true);
                return;
            case 12:
                // skipLoadingOverlay is a one-shot flag: when it is set, this pass only clears it
                // and isPageLoading and leaves every view as it is.
                if (!activity.skipLoadingOverlay) {
                    // Makes the WebView transparent so that the fade-in in kind 13 starts from
                    // zero alpha; the loading overlay is shown only on the home page.
                    activity.getBinding().webView.setAlpha(0.0f);
                    activity.isPageLoading = false;
                    if (activity.currentPage == homeTab) {
                        activity.getBinding().loadingView.setAlpha(1.0f);
                        activity.getBinding().loadingView.setVisibility(View.VISIBLE);
                        activity.getBinding().errorView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                activity.skipLoadingOverlay = false;
                activity.isPageLoading = false;
                return;
            case 13:
                // Inject the bundled scripts, then fade the page in
                try {
                    // Each script is read in its own try block, so a missing or unreadable first
                    // asset does not stop the second one, and a failed read skips
                    // evaluateJavascript for that script only.
                    InputStream inputStreamOpen = activity.getAssets().open("upload_tracker.js");
                    Intrinsics.checkNotNullExpressionValue(inputStreamOpen, "open(...)");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStreamOpen, Charsets.UTF_8), 8192);
                    String uploadTrackerScript;
                    try {
                        uploadTrackerScript = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable th) {
                        // closeFinally closes the reader and keeps the read failure as the
                        // exception that is thrown, which the outer catch then swallows.
                        CloseableKt.closeFinally(bufferedReader, th);
                        throw th;
                    }
                    // Closed on success, before the script text is handed to the WebView.
                    bufferedReader.close();
                    activity.getBinding().webView.evaluateJavascript(uploadTrackerScript, null);
                } catch (Exception unused2) {
                }
                try {
                    InputStream inputStreamOpen2 = activity.getAssets().open("scroll_hook.js");
                    Intrinsics.checkNotNullExpressionValue(inputStreamOpen2, "open(...)");
                    BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(inputStreamOpen2, Charsets.UTF_8), 8192);
                    String scrollHookScript;
                    try {
                        scrollHookScript = TextStreamsKt.readText(bufferedReader2);
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(bufferedReader2, th2);
                        throw th2;
                    }
                    bufferedReader2.close();
                    activity.getBinding().webView.evaluateJavascript(scrollHookScript, null);
                } catch (Exception unused3) {
                }
                activity.isPageLoading = false;
                // Both animations last 400 ms, so the page and the overlay cross-fade.
                activity.getBinding().webView.animate().alpha(1.0f).setDuration(400L).start();
                // When the overlay fade ends, kind 14 takes the default branch and sets the
                // overlay to GONE, so it stops covering the page.
                activity.getBinding().loadingView.animate().alpha(0.0f).setDuration(400L).withEndAction(new ActivityTask(activity, 14)).start();
                activity.getBinding().errorView.setVisibility(View.GONE);
                return;
            default:
                // Reached by kind 14 and by any kind not listed above.
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.getBinding().loadingView.setVisibility(View.GONE);
                return;
        }
    }
}
