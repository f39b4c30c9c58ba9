/*
 * Supplies values and runs actions for MainActivity through one zero-argument function, with the
 * kind fixed at construction choosing the branch. Some kinds compute values: dock geometry, a
 * spring animation for the indicator, and the scaled touch slop. The others are callbacks:
 * refreshing the about page and ending an update check. The largest is the drag-release handler.
 * It resets velocity state and lets the jelly dock spring back. It then detects a double tap on
 * the home half and settles on the page under the release point.
 */
package app.update;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import app.binding.MainBinding;
import app.download.UploadBridge;

import cn.evralin.pan.LiquidIndicatorView;
import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeferredValueSupplier extends Lambda implements Function0 {
    /**
     * Kind 0 gives geometry, 1 the indicator spring, 2 an about refresh, 3 drag release and 4 the
     * update-check end. Any other value returns the touch slop.
     */
    public final int kind;
    public final MainActivity activity;

    public DeferredValueSupplier(MainActivity mainActivity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            // Returns half the dock width, the inset, and half width minus two insets. A 200 px
            // dock with a 10 px inset gives (100, 10, 80).
            case 0: {
                AppCompatActivity compatActivity = this.activity;
                float dimension = compatActivity.getResources().getDimension(R.dimen.dock_width);
                float two = 2;
                float half = dimension / two;
                float dimension2 = compatActivity.getResources().getDimension(R.dimen.dock_indicator_inset);
                return new Triple(Float.valueOf(half), Float.valueOf(dimension2), Float.valueOf(half - dimension2 * two));
            }
            case 1: {
                MainBinding binding = this.activity.getBinding();
                DynamicAnimation.ViewProperty property = DynamicAnimation.TRANSLATION_X;
                LiquidIndicatorView indicator = binding.liquidIndicator;
                // The spring drives the indicator's horizontal translation toward a final position
                // of 0.
                return new SpringAnimation(indicator, property, 0.0f);
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                // The about page is redrawn only while it is the current page.
                if (mainActivity.currentPage == PageMode.ABOUT) {
                    mainActivity.refreshAboutPage();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                MainActivity mainActivity2 = this.activity;
                Handler handler = mainActivity2.handler;
                ActivityTask idleTask = mainActivity2.dragIdleTask;
                // Cancels the pending idle task and zeroes the velocity fields the move handler
                // builds, so the next press starts fresh.
                handler.removeCallbacks(idleTask);
                mainActivity2.dragReleased = true;
                mainActivity2.velocityX = 0.0f;
                mainActivity2.velocityY = 0.0f;
                mainActivity2.lastMoveTime = 0L;
                mainActivity2.frameScheduled = false;
                handler.removeCallbacks(idleTask);
                JellyDockAnimator jellyDockAnimator = mainActivity2.jellyDockAnimator;
                if (jellyDockAnimator == null) {
                    // Releasing before the animator is assigned throws Kotlin's
                    // uninitialized-property exception.
                    Intrinsics.throwUninitializedPropertyAccessException("jellyDockAnimator");
                    throw null;
                }
                // Velocity is taken from the stretch before it is reset. A stretch of 0.5 gives
                // 1.15, above the 0.2 threshold, so both scale springs get a start velocity.
                float releaseVelocity = jellyDockAnimator.stretch * 2.3f;
                jellyDockAnimator.stretch = 0.0f;
                jellyDockAnimator.maxStretch = 0.0f;
                jellyDockAnimator.scale = 1.0f;
                jellyDockAnimator.offsetX = 0.0f;
                jellyDockAnimator.offsetY = 0.0f;
                if (!jellyDockAnimator.disabled) {
                    jellyDockAnimator.configureSprings(500.0f, 0.5f);
                    if (releaseVelocity > 0.2f) {
                        float dirX = jellyDockAnimator.dirX;
                        float dirY = jellyDockAnimator.dirY;
                        float negative = -releaseVelocity;
                        // Each axis gets the negated velocity weighted by its squared direction
                        // component. With direction (1, 0) and velocity 1.15, X starts at -1.15
                        // and Y at 0.
                        jellyDockAnimator.scaleXSpring.setStartVelocity(dirX * dirX * negative);
                        jellyDockAnimator.scaleYSpring.setStartVelocity(negative * (dirY * dirY));
                    }
                    jellyDockAnimator.applyLiquidTransform();
                    jellyDockAnimator.applyIndicatorTransform();
                }
                long now = System.currentTimeMillis();
                float dimension3 = mainActivity2.getResources().getDimension(R.dimen.dock_width);
                float two = 2;
                float position = mainActivity2.dragX;
                float half = dimension3 / two;
                PageMode pageMode = PageMode.HOME;
                // Tap counting uses the release position, and anything left of the dock's middle
                // is the home side.
                if (position < half) {
                    // A second tap on the home side within 350 ms reloads the home page
                    if (now - mainActivity2.lastHomeTapTime < 350L) {
                        mainActivity2.lastHomeTapTime = 0L;
                        if (mainActivity2.currentPage != pageMode) {
                            mainActivity2.switchPage(pageMode);
                        }
                        UploadBridge uploadBridge = mainActivity2.uploadBridge;
                        // If the upload bridge holds tasks, a confirmation dialog appears instead
                        // of a reload. Otherwise the home site loads directly with the loading
                        // overlay skipped.
                        if (uploadBridge != null && !uploadBridge.tasks.isEmpty()) {
                            Dialog dialog = new Dialog(mainActivity2);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Window window = dialog.getWindow();
                            if (window != null) {
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            }
                            View viewInflate = LayoutInflater.from(mainActivity2).inflate(R.layout.dialog_upload_reload, null);
                            dialog.setContentView(viewInflate);
                            Window window2 = dialog.getWindow();
                            if (window2 != null) {
                                // The width is 300 dp in pixels, so density 2.75 gives 825 px.
                                window2.setLayout((int) (300 * mainActivity2.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            dialog.setCancelable(true);
                            // Back closes the dialog, but a tap outside it does not.
                            dialog.setCanceledOnTouchOutside(false);
                            ((TextView) viewInflate.findViewById(R.id.btnCancel)).setOnClickListener(new DismissClickListener(dialog, 1));
                            ((TextView) viewInflate.findViewById(R.id.btnOpenApp)).setOnClickListener(new ClickDispatcher(dialog, 2, mainActivity2));
                            dialog.show();
                        } else {
                            mainActivity2.skipLoadingOverlay = true;
                            mainActivity2.getBinding().webView.loadUrl("https://files.example");
                        }
                    } else {
                        // A first home-side tap only records its time. A release on the about side
                        // resets the timer, breaking the sequence.
                        mainActivity2.lastHomeTapTime = now;
                    }
                } else {
                    mainActivity2.lastHomeTapTime = 0L;
                }
                float dimension4 = mainActivity2.getResources().getDimension(R.dimen.dock_width) / two;
                float current = mainActivity2.dragX;
                PageMode about = PageMode.ABOUT;
                // The same half-width split picks the target page, and a release exactly at the
                // middle counts as home.
                if (current > dimension4) {
                    pageMode = about;
                }
                PageMode currentPage = mainActivity2.currentPage;
                if (pageMode != currentPage) {
                    mainActivity2.switchPage(pageMode);
                } else {
                    // If the release lands on the current page, only the indicator moves: back to
                    // 0 for home or to the half width for about.
                    mainActivity2.animateIndicator(currentPage == about ? dimension4 : 0.0f, 500.0f, 0.78f);
                }
                return Unit.INSTANCE;
            }
            case 4: {
                MainActivity mainActivity5 = this.activity;
                // Clears the checking flag before hiding progress, so the refreshed about page no
                // longer reflects a running check.
                mainActivity5.checkingUpdate = false;
                mainActivity5.showUpdateProgress(false);
                mainActivity5.refreshAboutPage();
                return Unit.INSTANCE;
            }
            default:
                // Returns the touch slop in pixels, boxed as a Float, for the drag threshold.
                return Float.valueOf(ViewConfiguration.get(this.activity).getScaledTouchSlop());
        }
    }
}
