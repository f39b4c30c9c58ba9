package app.runnables;

import app.download.UploadBridge;

/**
 * Cancels a notification later (kind 2: the short upload-complete notice).
 */
public final class DismissNotificationRunnable implements Runnable {
    public final UploadBridge owner;
    public final int notificationId;
    public final int kind;

    public DismissNotificationRunnable(UploadBridge owner, int notificationId, int kind) {
        this.owner = owner;
        this.notificationId = notificationId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
            default:
                this.owner.notificationManager.cancel(this.notificationId);
        }
    }
}
