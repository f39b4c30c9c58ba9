/*
 * Robolectric tests of MainActivity's behaviour around its WebView page, the dock tab bar, the
 * About page and its start-up dialogs. Most tests build the activity with start, call the WebView
 * client and chrome callbacks or the dock's onTouchEvent directly, and idle the main looper, often
 * by a set time. They then check views, fields, toasts, started intents and dialogs. Page-load
 * tests follow the order a real load takes: onPageStarted, then onPageFinished or an error. Tests
 * that time taps sleep in real time, because the dock reads the wall clock.
 */
package cn.evralin.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.dynamicanimation.animation.AnimationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.download.UploadBridge;
import app.update.JsBridge;
import app.update.PageMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity loads at start; subdomains of files.example are also kept inside the
     * app.
     */
    private static final String HOME = "https://files.example";

    @Before
    public void freshSpringHandler() throws Exception {
        // dynamicanimation keeps one frame handler per thread and Robolectric reuses its main thread across
        // tests: a spring an earlier test left running would keep this test's springs from getting frames.
        java.lang.reflect.Field springHandler = AnimationHandler.class.getDeclaredField("sAnimatorHandler");
        // The field is private and static, so reflection is needed; once the thread's value is
        // removed, the next spring creates a new handler.
        springHandler.setAccessible(true);
        ((ThreadLocal<?>) springHandler.get(null)).remove();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work start-up posted to the main looper before a test asserts anything.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static WebViewClient client(MainActivity a) {
        // Read from the shadow so tests can call the client's callbacks directly; Robolectric's
        // WebView loads nothing by itself.
        return shadowOf(a.getBinding().webView).getWebViewClient();
    }

    private static void loadPage(MainActivity a) {
        WebView web = a.getBinding().webView;
        client(a).onPageStarted(web, HOME, null);
        client(a).onPageFinished(web, HOME);
        // 500 ms covers the fade-in, after which the web view is fully opaque.
        idle(500);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Minimal request: only the URL and the main-frame flag vary; it always reports a user
        // gesture and a GET without headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // Taps in one call come well within the 350 ms double-tap window (the dock reads the wall clock, not Robolectric's).
    private static void tapDock(MainActivity a, float x, int taps) {
        LiquidGlassTabBar dock = a.getBinding().dock;
        for (int i = 0; i < taps; i++) {
            long t = SystemClock.uptimeMillis();
            // Each tap is a DOWN and an UP at the same x, 50 ms apart in event time, at y 10
            // inside the dock.
            dock.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0));
            dock.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    private static float dockWidth(MainActivity a) {
        // Tap positions are fractions of this width: 0.25 lands in the HOME half and 0.75 in the
        // ABOUT half.
        return a.getResources().getDimension(R.dimen.dock_width);
    }

    private static boolean isVisible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    // The home page starts loading, shows the overlay, then fades in with the bundled scripts injected.
    @Test
    public void opensHomePageAndFadesItIn() {
        MainActivity a = start();
        WebView web = a.getBinding().webView;
        // start() alone issued the load; the client callbacks below are driven by hand.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        client(a).onPageStarted(web, HOME, null);
        ShadowLooper.idleMainLooper();
        assertTrue(isVisible(a.getBinding().loadingView));
        // Alpha 0 while loading: the page stays hidden behind the loading overlay.
        assertEquals(0f, web.getAlpha(), 0f);
        client(a).onPageFinished(web, HOME);
        idle(500);
        assertEquals(1f, web.getAlpha(), 0f);
        assertFalse(isVisible(a.getBinding().loadingView));
        assertFalse(isVisible(a.getBinding().errorView));
        // The injected script names the AndroidBridge interface, the same name
        // pageScrollHidesAndShowsDock looks up.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("AndroidBridge"));
        // A finished load cancels the timeout.
        idle(a.loadTimeoutMs + 1000);
        assertFalse(isVisible(a.getBinding().errorView));
    }

    // A main-frame error shows the error view; Retry loads the home page again behind the overlay.
    @Test
    public void loadErrorShowsErrorViewAndRetryReloads() {
        MainActivity a = start();
        WebView web = a.getBinding().webView;
        client(a).onPageStarted(web, HOME, null);
        // A host-lookup failure on the main-frame request.
        client(a).onReceivedError(web, request(HOME, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(isVisible(a.getBinding().errorView));
        assertFalse(isVisible(a.getBinding().loadingView));
        // Loading about:blank first lets the last-loaded check prove that Retry loaded HOME again.
        web.loadUrl("about:blank");
        a.getBinding().errorRetry.performClick();
        assertFalse(isVisible(a.getBinding().errorView));
        assertTrue(isVisible(a.getBinding().loadingView));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    // A load still running after loadTimeoutMs shows the error view and the timeout toast.
    @Test
    public void timeoutShowsErrorViewAndToast() {
        MainActivity a = start();
        client(a).onPageStarted(a.getBinding().webView, HOME, null);
        // 100 ms past the timeout with no onPageFinished.
        idle(a.loadTimeoutMs + 100);
        assertTrue(isVisible(a.getBinding().errorView));
        assertEquals("页面加载超时，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    // Error-page rules: only main-frame HTTP answers >= 400 and any certificate error fail the page.
    @Test
    public void httpAndCertificateErrorRules() {
        MainActivity a = start();
        WebView web = a.getBinding().webView;
        loadPage(a);
        View error = a.getBinding().errorView;
        // A 404 on a sub-resource leaves the page alone; the 500 on the main frame below shows the
        // error view.
        client(a).onReceivedHttpError(web, request(HOME + "/x.png", false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        ShadowLooper.idleMainLooper();
        assertFalse(isVisible(error));
        client(a).onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        ShadowLooper.idleMainLooper();
        assertTrue(isVisible(error));

        // Starts a fresh load before the certificate case.
        loadPage(a);
        // answer[0] records a call to proceed, answer[1] a call to cancel.
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = true; }
            public void cancel() { answer[1] = true; }
        };
        // The validity dates only serve to build the SslError.
        SslCertificate cert = new SslCertificate("a", "b", "20200101000000Z", "20300101000000Z");
        client(a).onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, cert, HOME + "/"));
        ShadowLooper.idleMainLooper();
        // An untrusted certificate on HOME is cancelled and fails the page.
        assertTrue(answer[1]);
        assertTrue(isVisible(error));
        // A listed host, or a URL that only names one, is refused the same way.
        for (String url : new String[]{"https://pan.studio.example/", "https://other.example/?pan.studio.example"}) {
            loadPage(a);
            // Only cancel is reset; answer[0] still proves that no case ever proceeded.
            answer[1] = false;
            client(a).onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, cert, url));
            ShadowLooper.idleMainLooper();
            assertFalse(url, answer[0]);
            assertTrue(url, answer[1] && isVisible(error));
        }
    }

    // Links to other hosts leave through ACTION_VIEW (or toast when nothing opens them); files.example stays.
    @Test
    public void foreignLinksLeaveTheApp() {
        MainActivity a = start();
        WebView web = a.getBinding().webView;
        ShadowActivity shadow = shadowOf(a);
        shadow.clearNextStartedActivities();
        // false keeps the navigation in the WebView, both for HOME paths and for subdomains of
        // files.example.
        assertFalse(client(a).shouldOverrideUrlLoading(web, request(HOME + "/folder/1", false)));
        assertFalse(client(a).shouldOverrideUrlLoading(web, request("https://cdn.files.example/a", false)));
        assertNull(shadow.getNextStartedActivity());
        // true means the client handled the link itself by starting ACTION_VIEW for the URL.
        assertTrue(client(a).shouldOverrideUrlLoading(web, request("https://other.example/page", false)));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/page", intent.getDataString());
        // With activity checking on, startActivity fails when nothing resolves the intent, so the
        // next foreign link hits the no-app toast.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client(a).shouldOverrideUrlLoading(web, request("https://other.example/x", false)));
        assertEquals("未找到可打开该链接的应用", ShadowToast.getTextOfLatestToast());
    }

    // The dock switches to ABOUT; About opens the website and a project in the browser and clears the cache.
    @Test
    public void dockOpensAboutAndItsRows() {
        MainActivity a = start();
        // 0.75 of the dock width lies in the ABOUT half.
        tapDock(a, dockWidth(a) * 0.75f, 1);
        assertEquals(PageMode.ABOUT, a.currentPage);
        assertTrue(isVisible(a.getBinding().aboutPage));
        assertFalse(isVisible(a.getBinding().webContainer));
        ShadowActivity shadow = shadowOf(a);
        shadow.clearNextStartedActivities();
        a.getBinding().aboutWebsite.performClick();
        assertEquals("https://www.cloudapp.example/", shadow.getNextStartedActivity().getDataString());
        // The second child of the projects list opens its project page.
        a.getBinding().aboutProjects.getChildAt(1).performClick();
        Intent project = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, project.getAction());
        assertEquals("https://drop.studio.example/", project.getDataString());
        a.getBinding().aboutClearCache.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        // 0.25 of the width returns to HOME.
        tapDock(a, dockWidth(a) * 0.25f, 1);
        assertEquals(PageMode.HOME, a.currentPage);
        assertTrue(isVisible(a.getBinding().webContainer));
        assertFalse(isVisible(a.getBinding().aboutPage));
    }

    // A drag ends where the finger is lifted: dragging from HOME to the ABOUT half switches page.
    @Test
    public void dragAcrossDockSwitchesPage() {
        MainActivity a = start();
        LiquidGlassTabBar dock = a.getBinding().dock;
        float w = dockWidth(a);
        long t = SystemClock.uptimeMillis();
        // DOWN at 0.2 of the width, then five moves 16 ms apart stepping 0.12 each, from 0.32 to
        // 0.8, then UP at 0.8 in the ABOUT half.
        dock.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.2f, 10f, 0));
        for (int i = 1; i <= 5; i++) {
            // Advancing one frame between moves lets the springs follow the finger.
            idle(16);
            dock.onTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, w * (0.2f + 0.12f * i), 10f, 0));
        }
        dock.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.8f, 10f, 0));
        // 1000 ms lets the indicator and dock springs settle.
        idle(1000);
        assertEquals(PageMode.ABOUT, a.currentPage);
        // Half the dock width is where the indicator rests for ABOUT.
        assertEquals(w / 2, a.getBinding().liquidIndicator.getTranslationX(), 1f);
        // Released, the dock settles back to its rest shape.
        assertEquals(1f, dock.getScaleX(), 0.01f);
        assertEquals(0f, dock.getTranslationX(), 0.5f);

        // Moves that reach the indicator within one millisecond leave the next frame's stretch a number.
        LiquidIndicatorView indicator = a.getBinding().liquidIndicator;
        // Sets w/2 - 12, w/2 - 8, w/2 - 4 and then w/2, ending on the rest position, with no
        // looper time between them.
        for (int i = 3; i >= 0; i--) indicator.setTranslationX(w / 2 - 4 * i);
        idle(16);
        // Drawing into an offscreen bitmap the size of the view runs its draw code before stretch
        // is read.
        indicator.draw(new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(Float.isNaN(indicator.stretch));

        // So do pointer moves on the dock within one millisecond: the drag's velocity, which stretches the dock, stays a number.
        long u = SystemClock.uptimeMillis();
        // The DOWN and all three moves share event time u, so the dock sees zero time between
        // moves.
        dock.onTouchEvent(MotionEvent.obtain(u, u, MotionEvent.ACTION_DOWN, w * 0.8f, 10f, 0));
        for (int i = 1; i <= 3; i++) {
            dock.onTouchEvent(MotionEvent.obtain(u, u, MotionEvent.ACTION_MOVE, w * 0.8f - 4 * i, 10f, 0));
        }
        assertFalse(Float.isNaN(a.velocityX));
    }

    // A double tap on HOME reloads in place; with uploads running it warns first and its button reloads.
    @Test
    public void doubleTapHomeReloadsOrWarnsDuringUploads() throws InterruptedException {
        MainActivity a = start();
        WebView web = a.getBinding().webView;
        loadPage(a);
        float home = dockWidth(a) * 0.25f;
        // Taps more than 350 ms apart do not reload.
        tapDock(a, home, 1);
        // Real sleep, longer than the 350 ms window, so these two single taps do not count as a
        // double tap.
        Thread.sleep(400);
        tapDock(a, home, 1);
        assertFalse(a.skipLoadingOverlay);
        Thread.sleep(400);
        tapDock(a, home, 2);
        assertTrue(a.skipLoadingOverlay);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // The in-place reload keeps the page visible, without the loading overlay.
        client(a).onPageStarted(web, HOME, null);
        ShadowLooper.idleMainLooper();
        assertFalse(isVisible(a.getBinding().loadingView));
        assertEquals(1f, web.getAlpha(), 0f);
        client(a).onPageFinished(web, HOME);
        idle(500);

        // The guided-settings dialog shown at start, kept so the upload warning can be told apart
        // from it.
        Dialog guided = ShadowDialog.getLatestDialog();
        UploadBridge uploads = a.uploadBridge;
        // A running upload puts u1 in the bridge's tasks, which turns the double tap into a
        // warning.
        uploads.onUploadStart("u1", "a.txt", 100L);
        ShadowLooper.idleMainLooper();
        // Marks the last load, so the check below shows the double tap did not reload until the
        // warning's button was pressed.
        web.loadUrl("about:blank");
        tapDock(a, home, 2);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning != guided && warning.isShowing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // The warning's button closes it and does the in-place reload.
        warning.findViewById(R.id.btnOpenApp).performClick();
        assertFalse(warning.isShowing());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(a.skipLoadingOverlay);
    }

    // One "down" hides the dock; it comes back only after two "up" reports.
    @Test
    public void pageScrollHidesAndShowsDock() {
        MainActivity a = start();
        // The object registered on the WebView as AndroidBridge, called here as the page script
        // would.
        JsBridge bridge = (JsBridge) shadowOf(a.getBinding().webView).getJavascriptInterface("AndroidBridge");
        View dock = a.getBinding().dock;
        bridge.onSwipe("down");
        // 400 ms lets the dock's hide animation finish.
        idle(400);
        assertTrue(a.barsHidden);
        assertTrue(dock.getTranslationY() > 0f);
        bridge.onSwipe("up");
        idle(400);
        assertTrue(a.barsHidden);
        assertTrue(dock.getTranslationY() > 0f);
        bridge.onSwipe("up");
        idle(400);
        assertFalse(a.barsHidden);
        assertEquals(0f, dock.getTranslationY(), 0f);
    }

    // The guided dialog; each button records its step and opens its settings screen; done steps are not asked again.
    @Test
    public void guidedSettingsRecordEachStep() {
        Context app = RuntimeEnvironment.getApplication();
        // Records the steps already done; a third start shows no new dialog once both steps are
        // recorded.
        SharedPreferences prefs = app.getSharedPreferences("guided_settings", Context.MODE_PRIVATE);
        MainActivity a = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(a).clearNextStartedActivities();
        // The battery button records only its own step, closes the dialog, opens the app's details
        // settings and shows an instruction toast.
        dialog.findViewById(R.id.btnGuidedBattery).performClick();
        assertTrue(prefs.getBoolean("guided_battery", false));
        assertFalse(prefs.getBoolean("guided_live_update", false));
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("请将本应用设为不优化（无限制）", ShadowToast.getTextOfLatestToast());

        // A second start asks again, with the finished battery step's button hidden.
        MainActivity b = start();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != dialog && second.isShowing());
        assertFalse(isVisible(second.findViewById(R.id.btnGuidedBattery)));
        shadowOf(b).clearNextStartedActivities();
        second.findViewById(R.id.btnGuidedLiveUpdate).performClick();
        assertTrue(prefs.getBoolean("guided_live_update", false));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(b).getNextStartedActivity().getAction());
        assertEquals("请在设置中开启实时通知", ShadowToast.getTextOfLatestToast());

        // With both steps recorded, this start opens no dialog, so the latest one is still the
        // second.
        start();
        assertTrue(ShadowDialog.getLatestDialog() == second);
    }

    // A denied runtime permission toasts.
    @Test
    public void deniedPermissionToasts() {
        MainActivity a = start();
        // Start-up asked for the notification permission; a denial fed back for that same request
        // triggers the toast.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("部分权限被拒绝，相关功能可能受限", ShadowToast.getTextOfLatestToast());
    }

    // The page's file chooser gets the picked Uris, through the API 33+ launcher and the older GET_CONTENT answer.
    @Test
    public void fileChooserGetsPickedUris() {
        MainActivity a = start();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = shadowOf(a.getBinding().webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(a);
        shadow.clearNextStartedActivities();
        // true means the activity took over the chooser and will answer the callback.
        assertTrue(chrome.onShowFileChooser(a.getBinding().webView, callback, null));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri first = Uri.parse("content://docs/a.txt");
        // Feeds a one-Uri result back through the launcher the activity registered for the picker.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(first));
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertEquals(first, answers.get(0)[0]);
        // The callback is cleared once it has been answered.
        assertNull(a.filePathCallback);

        Uri second = Uri.parse("content://docs/b.txt");
        // Set by hand to test the older path, where request code 100 is answered through
        // onActivityResult.
        a.filePathCallback = callback;
        a.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(second));
        assertEquals(2, answers.size());
        assertEquals(second, answers.get(1)[0]);
        assertNull(a.filePathCallback);
        // The picked file's last path segment, b.txt, is kept for the upload bridge, where it
        // names an upload that reports no names of its own.
        assertEquals(Collections.singletonList("b.txt"), a.uploadBridge.pendingItems);
    }
}
