/*
 * Runnable that finishes an upload's notification. It cancels the progress notification keyed by
 * the upload id, then, when notifications are allowed, posts a completion notification that opens
 * MainActivity. It then posts a DismissNotificationRunnable for that notification's id on the
 * bridge's handler, 3 seconds later. A null task makes run do nothing.
 */
package app.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.evralin.pan.MainActivity;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.runnables.DismissNotificationRunnable;

import kotlin.text.StringsKt;

public final class UploadCompleteNotifier implements Runnable {
    public final String id;
    public final String name;
    public final UploadTask task;
    public final UploadBridge owner;

    public UploadCompleteNotifier(UploadTask uploadTask, UploadBridge owner, String id, String name) {
        this.task = uploadTask;
        this.owner = owner;
        this.id = id;
        this.name = name;
    }

    @Override
    public final void run() {
        String name = null;
        UploadBridge owner = this.owner;
        String id = this.id;
        String name2 = this.name;
        UploadTask task = this.task;
        if (task != null) {
            // The progress notification id comes from the upload id through
            // UploadBridge.notificationId, so the notification cancelled here is the one shown for
            // this upload.
            int notificationId = UploadBridge.notificationId(id);
            NotificationManager notificationManager = owner.notificationManager;
            notificationManager.cancel(notificationId);
            // The task's own title wins over the given name unless it is blank
            String title = task.title;
            if (!(title == null || StringsKt.isBlank(title))) {
                name = title;
            }
            if (name == null) {
                name = name2;
            }
            // Below API 33 no runtime permission is needed; from 33 POST_NOTIFICATIONS must be
            // granted.
            if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(owner.activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                // The id comes from the display name: its hash is masked to the low 15 bits and
                // raised by 60000, giving 60000 to 92767. Example: a hash of 70000 masks to 4464,
                // so the id is 64464.
                int hashCode = (name.hashCode() & 32767) + 60000;
                Intent intent = new Intent(owner.activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The same id also serves as the PendingIntent request code.
                PendingIntent activity = PendingIntent.getActivity(owner.activity, hashCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(owner.activity, UploadBridge.CHANNEL_ID);
                notificationBuilder.setContentTitle("上传完成");
                notificationBuilder.setContentText(name);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOnlyAlertOnce(true);
                // when is set a minute ahead with showWhen off, matching the download completion
                // notification.
                notificationBuilder.setWhen(System.currentTimeMillis() + 60000);
                notificationBuilder.setShowWhen(false);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                notificationBuilder.setContentIntent(activity);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                if (Build.VERSION.SDK_INT >= 36) {
                    notificationBuilder.getExtras().putBoolean("android.requestPromotedOngoing", true);
                }
                notificationManager.notify(hashCode, notificationBuilder.build());
                // The DismissNotificationRunnable gets the same id and runs on owner.handler after
                // 3000 ms.
                owner.handler.postDelayed(new DismissNotificationRunnable(owner, hashCode, 2), 3000L);
            }
        }
    }
}
