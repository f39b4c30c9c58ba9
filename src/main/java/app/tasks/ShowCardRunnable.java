package app.tasks;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.download.DownloadState;
import app.download.DownloadStateDispatcher;
import app.update.DownloadCard;
import app.update.FrostedGlassView;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Posted work chosen by kind: 12 finishes a card's entry, 15 retries a fallback glass capture,
 * 16 runs a Function0, 17 hands a DownloadState to every dispatcher listener.
 */
public final class ShowCardRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ShowCardRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 12: {
                // Fades and scales the card up from the entry pose, then springs it in from the
                // 40% offset; the glass starts capturing what lies behind it.
                DownloadCard card = (DownloadCard) this.target;
                View cardView = card.cardView;
                cardView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300L)
                        .setInterpolator(new DecelerateInterpolator()).start();
                card.animateTranslationX(0.0f, null);
                FrostedGlassView backdrop = card.backdrop;
                if (!backdrop.released) {
                    backdrop.hasLiveBlur = true;
                    backdrop.needsCapture = true;
                    backdrop.invalidate();
                }
                return;
            }
            case 15: {
                FrostedGlassView glass = (FrostedGlassView) this.target;
                glass.retryScheduled = false;
                if (!glass.released) {
                    glass.needsCapture = true;
                    glass.invalidate();
                }
                return;
            }
            case 16:
                ((Function0) this.target).invoke();
                return;
            case 17: {
                DownloadState state = (DownloadState) this.target;
                for (Function1<DownloadState, Unit> listener : DownloadStateDispatcher.listeners) {
                    listener.invoke(state);
                }
                return;
            }
            default:
                return;
        }
    }
}
