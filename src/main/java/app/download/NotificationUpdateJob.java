/*
 * Coroutine block that refreshes a download's ongoing notification. invoke creates a copy bound to
 * the continuation through create, and invokeSuspend rebuilds the notification with
 * service.buildNotification. It posts the result under the download's own notificationId,
 * replacing the earlier notification with that id. Nothing is posted when the service cannot post
 * notifications.
 */
package app.download;

import android.app.NotificationManager;

import cn.evralin.pan.service.DownloadService;

import app.callbacks.BinaryFunction;
import app.continuations.Resumable;
import app.coroutines.SuspendBlock;
import app.support.Checks;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationUpdateJob extends SuspendBlock implements BinaryFunction {
    public final DownloadTask download;
    public final DownloadService service;

    public NotificationUpdateJob(DownloadService service, DownloadTask download, Resumable continuation) {
        super(continuation);
        this.service = service;
        this.download = download;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((NotificationUpdateJob) create((Resumable) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable continuation) {
        return new NotificationUpdateJob(this.service, this.download, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Checks.throwOnFailure(obj);
        if (this.service.canPostNotifications()) {
            NotificationManager notificationManager = this.service.notificationManager;
            // A missing notificationManager throws here, and the throw null is never reached.
            if (notificationManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notificationManager");
                throw null;
            }
            DownloadTask download = this.download;
            // The unshifted notificationId keeps this apart from the completion notifications at
            // +10000 and +20000.
            notificationManager.notify(download.notificationId, this.service.buildNotification(download));
        }
        return Unit.INSTANCE;
    }
}
