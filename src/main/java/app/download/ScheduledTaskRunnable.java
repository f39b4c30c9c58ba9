/*
 * Runnable that carries an UploadBridge, an id and an UploadTask, and when run asks the bridge to
 * show the progress notification for that id and task; kind 0 and every other kind take the same
 * path.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduledTaskRunnable implements Runnable {
    public final UploadTask task;
    public final UploadBridge owner;
    public final String id;
    public final int kind;

    /**
     * The arguments are stored as given; null checks happen only when run executes.
     */
    public ScheduledTaskRunnable(UploadBridge uploadBridge, String str, UploadTask uploadTask, int i) {
        this.kind = i;
        this.owner = uploadBridge;
        this.id = str;
        this.task = uploadTask;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                UploadBridge uploadBridge = this.owner;
                // Each captured value is checked non-null first, so a null owner, id or task makes
                // run throw before showProgressNotification is reached.
                Intrinsics.checkNotNullParameter(uploadBridge, "this$0");
                String str = this.id;
                Intrinsics.checkNotNullParameter(str, "$id");
                UploadTask uploadTask = this.task;
                Intrinsics.checkNotNullParameter(uploadTask, "$task");
                uploadBridge.showProgressNotification(str, uploadTask);
                return;
            }
            // Every kind other than 0 lands here, with the same checks and the same call.
            default: {
                UploadBridge uploadBridge2 = this.owner;
                Intrinsics.checkNotNullParameter(uploadBridge2, "this$0");
                String str2 = this.id;
                Intrinsics.checkNotNullParameter(str2, "$id");
                UploadTask uploadTask2 = this.task;
                Intrinsics.checkNotNullParameter(uploadTask2, "$task");
                uploadBridge2.showProgressNotification(str2, uploadTask2);
                return;
            }
        }
    }
}
