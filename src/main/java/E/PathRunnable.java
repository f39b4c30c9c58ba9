package E;

import android.view.View;

import app.download.PendingInstall;
import app.update.DownloadCard;

import kotlin.jvm.functions.Function1;

/**
 * Main-thread runnable whose kind picks the work: 0 hands a result to a listener, 4 shows a
 * finished card's path, 6 shows the "more below" hint while the scroll view can scroll, 7 hands
 * an install result to a pending install's listener.
 */
public final class PathRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public PathRunnable(Function1 listener, Object result) {
        this(listener, 0, result);
    }

    public PathRunnable(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                ((DownloadCard) this.target).showCompleted((String) this.value);
                return;
            case 6:
                ((View) this.target).setVisibility(((View) this.value).canScrollVertically(1) ? View.VISIBLE : View.GONE);
                return;
            case 7:
                ((Function1) ((PendingInstall) this.target).listener).invoke(this.value);
                return;
            default:
                ((Function1) this.target).invoke(this.value);
        }
    }
}
