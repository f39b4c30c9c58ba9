/*
 * Hosts the drive's web site in a WebView alongside a native About page, and switches between them
 * with a draggable dock whose spring-driven indicator slides under the chosen tab. onCreate builds
 * the view binding and wires the WebView's clients, download listener and two JavaScript
 * interfaces. It then sizes the indicator from the lazily computed dock metrics, loads the home
 * URL and posts the deferred start-up work. Load failures and timeouts meet in showErrorPage,
 * which clears isLoading and the pending loadTimeoutTask. switchPage, tintTabs and
 * animateIndicator keep the visible page, the tab colours and the indicator position in step,
 * while setBarsHidden and updateDock move the dock and the content's bottom padding together.
 */
package cn.evralin.pan;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.dynamicanimation.animation.SpringAnimation;

import app.binding.MainBinding;
import app.download.UploadBridge;
import app.update.ActionClickListener;
import app.update.ActivityTask;
import app.update.CardListHost;
import app.update.ClickDispatcher;
import app.update.ColorAnimationListener;
import app.update.CustomWebChromeClient;
import app.update.CustomWebViewClient;
import app.update.DeferredValueSupplier;
import app.update.DownloadStartListener;
import app.update.GuidedPrefsCancelListener;
import app.update.GuidedSettingsClickListener;
import app.update.JellyDockAnimator;
import app.update.JsBridge;
import app.update.MainCallbacks;
import app.update.PaddingAnimationListener;
import app.update.PageMode;
import app.update.PositionUpdater;
import app.update.ResetFlagDismissListener;
import app.update.StudioProject;
import app.update.StudioProjects;
import app.update.UpdateCheckHandler;
import app.update.UpdateCheckTaskKt;
import app.update.UpdateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import kotlin.Unit;

/**
 * The app's only screen: the drive's web site in a WebView, the About page and the dock that switches them.
 */
public final class MainActivity extends AppCompatActivity {
    public static final String HOME_URL = "https://files.example";

    /**
     * Bound to the main looper, so every task posted here runs on the UI thread; onDestroy empties
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Task code 10 is the task showErrorPage removes from the handler, so it cannot fire after a
     * load has already failed.
     */
    public final ActivityTask loadTimeoutTask = new ActivityTask(this, 10);
    /**
     * Milliseconds: 20000 is 20 seconds.
     */
    public final long loadTimeoutMs = 20000L;
    public boolean isLoading;
    public boolean isPageLoading;
    public boolean skipLoadingOverlay;
    /**
     * switchPage writes this before it changes any view.
     */
    public PageMode currentPage = PageMode.HOME;
    public boolean checkingUpdate;
    public JellyDockAnimator jellyDockAnimator;
    public final ActivityTask dragIdleTask = new ActivityTask(this, 0);
    /**
     * Each lazy builds its value on the first getValue call, and onCreate makes the first
     * dockMetrics call only after the binding is set. The Triple's first value is read as the tab
     * width, the second as the indicator's left margin and the third as its width.
     */
    public final Lazy<Triple<Float, Float, Float>> dockMetrics = LazyKt.lazy(new DeferredValueSupplier(this, 0));
    public final Lazy<SpringAnimation> indicatorSpring = LazyKt.lazy(new DeferredValueSupplier(this, 1));
    public final Lazy<Float> touchSlop = LazyKt.lazy(new DeferredValueSupplier(this, 5));
    public float dragX;
    public float dragStartX;
    public float pointerX;
    public float pointerY;
    public float dockCenterX;
    public float dockCenterY;
    public float lastX;
    public float lastY;
    public float velocityX;
    public float velocityY;
    public boolean frameScheduled;
    public boolean dragReleased;
    public boolean isDragging;
    public long lastMoveTime;
    public long lastHomeTapTime;
    public int navBarBottom;
    public int navBarRight;
    public boolean barsHidden;
    public int scrollUpCount;
    /**
     * showGuidedDialog sets this just before showing and checks it first, so a second call does
     * not stack another dialog while it is true.
     */
    public boolean dialogShowing;
    /**
     * Handed over by the page's file chooser; onActivityResult answers it once and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * registerForActivityResult must run before the activity is started, and field initialisers,
     * which run at construction, meet that rule.
     */
    public final ActivityResultLauncher<String[]> multipleFilesLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new MainCallbacks(this, 1));
    public final ActivityResultLauncher<String> singleFileLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new MainCallbacks(this, 2));
    public final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainCallbacks(this, 0));
    /**
     * Kept in a field because onFilesSelected forwards picked files to the same instance the page
     * reaches as UploadBridge.
     */
    public UploadBridge uploadBridge;
    public CardListHost cardListHost;
    public MainBinding binding;

    public final MainBinding getBinding() {
        return this.binding;
    }

    /**
     * Indicator translationX under the finger's dock-local x: 0 is the HOME slot, one tab width the ABOUT slot.
     */
    public static float clampIndicatorPosition(MainActivity activity, float x) {
        // Centres the indicator on the finger and clamps it to the two slots. With a tab width of
        // 200: x = 50 gives -50 and so 0; x = 250 gives 150; x = 400 gives 300 and so 200.
        float tabWidth = activity.dockMetrics.getValue().getFirst();
        return Math.max(0.0f, Math.min(tabWidth, x - tabWidth / 2.0f));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = new MainBinding(getLayoutInflater().inflate(R.layout.activity_main, null));
        setContentView(this.binding.root);
        // Content is laid out behind the system bars; the padding updateDock applies reads
        // navBarBottom and navBarRight to keep it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(this.binding.root, new MainCallbacks(this, 0));

        WebSettings settings = this.binding.webView.getSettings();
        // JavaScript must be on for page scripts to reach the interfaces added below; DOM storage
        // gives the page its localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        this.binding.webView.setWebViewClient(new CustomWebViewClient(this));
        this.binding.webView.setWebChromeClient(new CustomWebChromeClient(this));
        this.binding.webView.setDownloadListener(new DownloadStartListener(this));
        // The second argument is the global name page scripts call, so renaming either name breaks
        // the page's calls into the app.
        this.binding.webView.addJavascriptInterface(new JsBridge(this), "AndroidBridge");
        this.uploadBridge = new UploadBridge(this);
        this.binding.webView.addJavascriptInterface(this.uploadBridge, "UploadBridge");

        Triple<Float, Float, Float> metrics = this.dockMetrics.getValue();
        FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) this.binding.liquidIndicator.getLayoutParams();
        // Width comes from the third metric and the left margin from the second, both truncated to
        // whole pixels by intValue.
        indicatorParams.width = metrics.getThird().intValue();
        indicatorParams.leftMargin = metrics.getSecond().intValue();
        this.binding.liquidIndicator.setLayoutParams(indicatorParams);
        this.jellyDockAnimator = new JellyDockAnimator(this.binding.dock,
                Arrays.asList(this.binding.tabHomeLabel, this.binding.tabAboutLabel),
                Arrays.asList(this.binding.tabHomeIcon, this.binding.tabAboutIcon),
                getResources().getDisplayMetrics().density);
        this.binding.dock.setOnFinger(new PositionUpdater(this));
        // On press the visual work is posted rather than run inline; on release the jelly press
        // state and the indicator's pressed look are undone at once.
        this.binding.dock.setOnPressStateChange(pressed -> {
            if (pressed) {
                this.handler.post(new ActivityTask(this, 11));
            } else {
                this.jellyDockAnimator.onPressChanged(false, false);
                this.binding.liquidIndicator.setPressedVisual(false);
            }
            return Unit.INSTANCE;
        });
        this.binding.dock.setOnRelease(new DeferredValueSupplier(this, 3));
        // With no animation the tabs take their HOME colours immediately, through zero-length
        // animators.
        tintTabs(PageMode.HOME, false);

        this.binding.errorRetry.setOnClickListener(new ActionClickListener(this, 3));
        this.binding.aboutWebsite.setOnClickListener(new ActionClickListener(this, 0));
        this.binding.aboutCheckUpdate.setOnClickListener(new ActionClickListener(this, 1));
        this.binding.aboutLatest.setOnClickListener(new ActionClickListener(this, 2));
        // Clearing the cache is posted to the handler rather than run inside the click callback.
        this.binding.aboutClearCache.setOnClickListener(v -> this.handler.post(new ActivityTask(this, 3)));

        this.cardListHost = new CardListHost(this, this.binding.cardContainer, this.binding.webContainer);
        this.cardListHost.register();

        // Loading starts right away, while the deferred start-up work (task code 2) runs only
        // after this method returns.
        startLoading();
        this.handler.post(new ActivityTask(this, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, including the first one after onCreate.
        this.handler.post(new ActivityTask(this, 9));
    }

    @Override
    protected void onDestroy() {
        // Order matters: the card host stops listening and all pending handler work, the load
        // timeout included, is dropped before the WebView is destroyed, so no queued task touches
        // a destroyed WebView.
        this.cardListHost.unregister();
        this.handler.removeCallbacksAndMessages(null);
        this.binding.webView.destroy();
        super.onDestroy();
    }

    /**
     * The page's file chooser before API 33 goes through GET_CONTENT with request code 100.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.FILE_PICKER_REQUEST_CODE) {
            // A cancelled or empty result becomes null, which tells the page its chooser produced
            // nothing; GET_CONTENT yields a single item, so the array holds at most one Uri.
            Uri[] uris = resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
            ValueCallback<Uri[]> callback = this.filePathCallback;
            if (callback != null) {
                callback.onReceiveValue(uris);
            }
            // Cleared after use so a later chooser request starts without a stale callback.
            this.filePathCallback = null;
            // Only a real selection goes on to the upload bridge.
            if (uris != null) {
                onFilesSelected(Arrays.asList(uris));
            }
        }
    }

    public final void openUrl(String url) {
        try {
            // Any failure, including no app able to handle the link, ends in a short toast instead
            // of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.external_app_error, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showUpdateProgress(boolean show) {
        this.binding.aboutUpdateProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public final void startLoading() {
        this.binding.webView.loadUrl(HOME_URL);
    }

    public final void reloadContent() {
        // With no URL yet there is nothing to reload, so the home URL is loaded instead.
        if (this.binding.webView.getUrl() == null) {
            startLoading();
        } else {
            this.binding.webView.reload();
        }
    }

    public final boolean isContentLoaded() {
        // True only when some URL is set and the error view is hidden; a failed load that kept its
        // URL counts as not loaded.
        return this.binding.webView.getUrl() != null && this.binding.errorView.getVisibility() != View.VISIBLE;
    }

    public final void handleTimeout() {
        // Stopping first keeps the abandoned load from running on behind the error page.
        this.binding.webView.stopLoading();
        showErrorPage();
    }

    public final void showErrorPage() {
        this.isLoading = false;
        // Removing the timeout task means a later timeout cannot call handleTimeout again for a
        // load that already ended.
        this.handler.removeCallbacks(this.loadTimeoutTask);
        runOnUiThread(new ActivityTask(this, 5));
    }

    public final void onCacheCleared() {
        Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
    }

    /**
     * Start-up work posted after the first layout: runtime permissions, the guided settings, the silent update check.
     */
    public final void runDeferredAction() {
        List<String> permissions = new ArrayList<>();
        // The notification permission needs a runtime grant only from API 33, and
        // WRITE_EXTERNAL_STORAGE is asked for only up to API 28. On 29 to 32 neither is added and
        // no request is launched.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            this.permissionLauncher.launch(permissions.toArray(new String[0]));
        }
        SharedPreferences prefs = getSharedPreferences("guided_settings", MODE_PRIVATE);
        // The dialog appears while either guided flag is still false.
        if (!prefs.getBoolean("guided_live_update", false) || !prefs.getBoolean("guided_battery", false)) {
            showGuidedDialog(prefs);
        }
        // The silent update check is launched on every call, whatever happened with the
        // permissions or the dialog.
        UpdateCheckTaskKt.launchUpdateCheck(this, new UpdateCheckHandler(new DeferredValueSupplier(this, 2), this, 0));
    }

    private void showGuidedDialog(SharedPreferences prefs) {
        if (this.dialogShowing) {
            return;
        }
        Dialog dialog = new Dialog(this);
        // No title and a transparent window background leave only the inflated layout visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_guided, null);
        dialog.setContentView(view);
        View liveUpdate = view.findViewById(R.id.btnGuidedLiveUpdate);
        View battery = view.findViewById(R.id.btnGuidedBattery);
        liveUpdate.setOnClickListener(new GuidedSettingsClickListener(prefs, dialog, this, 0));
        battery.setOnClickListener(new GuidedSettingsClickListener(prefs, dialog, this, 1));
        // Steps already done are hidden: with guided_live_update true and guided_battery false,
        // only the battery button shows.
        liveUpdate.setVisibility(prefs.getBoolean("guided_live_update", false) ? View.GONE : View.VISIBLE);
        battery.setVisibility(prefs.getBoolean("guided_battery", false) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btnGuidedSkip).setOnClickListener(new ClickDispatcher(prefs, 1, dialog));
        dialog.setOnCancelListener(new GuidedPrefsCancelListener(prefs));
        // Set before show so the guard above holds from this point on.
        this.dialogShowing = true;
        dialog.setOnDismissListener(new ResetFlagDismissListener(this));
        dialog.show();
    }

    public final void onFilesSelected(List<Uri> uris) {
        UploadBridge bridge = this.uploadBridge;
        if (bridge != null) {
            bridge.onFilesSelected(uris);
        }
    }

    public final void refreshAboutPage() {
        // Stays empty if the package lookup fails, so the version line still renders.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        this.binding.aboutVersion.setText(getString(R.string.about_version, versionName));
        SharedPreferences prefs = UpdateUtils.getPrefs(this);
        // The default of -1 means no version was ever stored, which is never above the installed
        // code, so the latest-version row stays hidden.
        if (prefs.getInt("last_known_version_code", -1) > UpdateUtils.getVersionCode(this)) {
            this.binding.aboutLatest.setText(getString(R.string.about_latest, prefs.getString("last_known_version_name", "")));
            this.binding.aboutLatest.setVisibility(View.VISIBLE);
        } else {
            this.binding.aboutLatest.setVisibility(View.GONE);
        }
        // Rows are rebuilt on every refresh; clearing first stops each visit to About from adding
        // duplicates.
        this.binding.aboutProjects.removeAllViews();
        for (Object item : StudioProjects.projects) {
            StudioProject project = (StudioProject) item;
            // Inflated against the container so it gets matching layout params, but not attached,
            // since addView below attaches it.
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_project, this.binding.aboutProjects, false);
            row.setText(project.name + "\n" + project.desc);
            row.setOnClickListener(new ClickDispatcher(this, 3, project));
            this.binding.aboutProjects.addView(row);
        }
        // Task code 4 is posted only after the rows are in place.
        this.handler.post(new ActivityTask(this, 4));
    }

    public final void switchPage(PageMode page) {
        this.currentPage = page;
        boolean about = page == PageMode.ABOUT;
        // Exactly one of the two containers is visible after these two lines.
        this.binding.webContainer.setVisibility(about ? View.GONE : View.VISIBLE);
        this.binding.aboutPage.setVisibility(about ? View.VISIBLE : View.GONE);
        // The ABOUT slot sits one tab width to the right, the same bound clampIndicatorPosition
        // uses; a damping ratio of 0.78 is below 1, so the indicator overshoots slightly before
        // settling.
        animateIndicator(about ? this.dockMetrics.getValue().getFirst() : 0.0f, 500.0f, 0.78f);
        tintTabs(page, true);
        if (about) {
            // The loading view is shown before the refresh starts its work.
            this.binding.aboutLoadingView.setVisibility(View.VISIBLE);
            refreshAboutPage();
        }
    }

    private void tintTabs(PageMode page, boolean animate) {
        int selected = ContextCompat.getColor(this, R.color.tab_selected);
        int unselected = ContextCompat.getColor(this, R.color.tab_unselected);
        int home = page == PageMode.HOME ? selected : unselected;
        int about = page == PageMode.HOME ? unselected : selected;
        View[] views = {this.binding.tabHomeIcon, this.binding.tabHomeLabel, this.binding.tabAboutIcon, this.binding.tabAboutLabel};
        int[] colors = {home, home, about, about};
        for (int i = 0; i < views.length; i++) {
            // Animated switches start from the opposite colour. Going to ABOUT, the home views run
            // from selected (held in about) to unselected, and the about views run the other way.
            // Without animation the start and end colours are equal and the duration is 0.
            ValueAnimator animator = ValueAnimator.ofArgb(animate ? (i < 2 ? about : home) : colors[i], colors[i]);
            animator.addUpdateListener(new ColorAnimationListener(this, views[i], animator));
            animator.setDuration(animate ? 250L : 0L);
            animator.start();
        }
    }

    public final void animateIndicator(float target, float stiffness, float damping) {
        SpringAnimation spring = this.indicatorSpring.getValue();
        // Stiffness and damping are set on the shared spring before the new target, so they apply
        // to this run, even one already in motion.
        spring.getSpring().setStiffness(stiffness).setDampingRatio(damping);
        spring.animateToFinalPosition(target);
    }

    public final void setBarsHidden(boolean hidden) {
        this.barsHidden = hidden;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.binding.dock.getLayoutParams();
        // Slides the dock by its own height plus its bottom margin, so it ends fully past the
        // bottom edge; a height of 160 and a margin of 24 give an offset of 184.
        float offset = hidden ? this.binding.dock.getHeight() + params.bottomMargin : 0.0f;
        this.binding.dock.animate().translationY(offset).setDuration(250L).start();
        // The padding follows the dock, so content gains or gives back the space over the same 250
        // ms.
        updateDock(true);
    }

    /**
     * The page's bottom padding keeps content above the dock, or only above the navigation bar while the dock is hidden.
     */
    public final void updateDock(boolean animate) {
        // The two dimensions are summed and truncated before navBarBottom is added: 64.5 + 16 =
        // 80.5 becomes 80, then 80 + 48 = 128. While the dock is hidden only the 48 remains.
        int bottom = this.barsHidden ? this.navBarBottom
                : (int) (getResources().getDimension(R.dimen.dock_height) + getResources().getDimension(R.dimen.dock_margin_bottom)) + this.navBarBottom;
        if (!animate) {
            // Without animation the padding is set at once, still keeping the right inset for the
            // navigation bar.
            this.binding.paddedContainer.setPadding(0, 0, this.navBarRight, bottom);
            return;
        }
        // Starts from the current padding, so a call made during a running change carries on from
        // where it is.
        ValueAnimator animator = ValueAnimator.ofInt(this.binding.paddedContainer.getPaddingBottom(), bottom);
        animator.addUpdateListener(new PaddingAnimationListener(this, this.navBarRight, animator));
        animator.setDuration(250L);
        animator.start();
    }
}
