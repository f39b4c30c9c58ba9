/*
 * Holds a process-wide listener list and hands each state update to the main thread.
 */
package app.download;

import app.tasks.ShowCardRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DownloadStateDispatcher {
    /**
     * A CopyOnWriteArrayList lets listeners be added or removed while another thread iterates the
     * list, without locking.
     */
    public static final CopyOnWriteArrayList<Function1<DownloadState, Unit>> listeners = new CopyOnWriteArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void dispatch(DownloadState state) {
        // With no listeners nothing is posted, so the update is dropped rather than queued.
        if (listeners.isEmpty()) {
            return;
        }
        // The state is wrapped in a ShowCardRunnable with kind 17 and run on the main looper.
        mainHandler.post(new ShowCardRunnable(17, state));
    }
}
