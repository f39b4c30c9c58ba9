package app.download;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.runnables.DismissNotificationRunnable;
import app.update.DownloadCard;
import cn.evralin.pan.MainActivity;

/**
 * JavaScript interface "UploadBridge" fed by upload_tracker.js: one UploadTask per upload id, an
 * ongoing progress notice on "upload_channel" while it runs and a short completion notice at
 * the end. The JS methods run on the WebView's bridge thread; notices are posted to the main
 * thread.
 */
public final class UploadBridge {
    public static final String CHANNEL_ID = "upload_channel";
    /** Progress notices are refreshed at most this often per upload. */
    public static final long PROGRESS_INTERVAL_MS = 500L;

    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NotificationManager notificationManager;
    public final Map<String, UploadTask> tasks = new ConcurrentHashMap<>();
    /** Display names of the files last picked in the page's file chooser, for the next upload. */
    public final ArrayList<String> pendingItems = new ArrayList<>();

    public UploadBridge(Activity activity) {
        this.activity = activity;
        this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "上传", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("上传进度与完成通知");
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Stable positive id per upload id, in 100000..165535: clear of the download notices (from
     * 1001, +10000, +20000), the download completion notices (4000..5023) and the upload
     * completion notices (60000..92767).
     */
    public static int notificationId(String id) {
        return 100000 + (id.hashCode() & 0xFFFF);
    }

    /** Remembers the picked files' display names; the next upload without names takes them. */
    public void onFilesSelected(List<Uri> uris) {
        ArrayList<String> names = new ArrayList<>();
        for (Uri uri : uris) {
            String name = null;
            try (Cursor cursor = this.activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception ignored) {
            }
            if (name == null || name.isEmpty()) {
                name = uri.getLastPathSegment();
            }
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        synchronized (this.pendingItems) {
            this.pendingItems.clear();
            this.pendingItems.addAll(names);
        }
    }

    /** An upload began; fileNames holds its file names separated by "\n" (may be empty). */
    @JavascriptInterface
    public void onUploadStart(String id, String fileNames, long totalBytes) {
        if (id == null) {
            return;
        }
        UploadTask task = new UploadTask();
        long now = System.currentTimeMillis();
        task.startTime = now;
        task.lastUpdateTime = now;
        task.totalBytes = totalBytes;
        if (fileNames != null) {
            for (String name : fileNames.split("\n")) {
                if (!name.trim().isEmpty()) {
                    task.items.add(name.trim());
                }
            }
        }
        if (task.items.isEmpty()) {
            synchronized (this.pendingItems) {
                task.items.addAll(this.pendingItems);
                this.pendingItems.clear();
            }
        }
        if (task.items.size() == 1) {
            task.title = (String) task.items.get(0);
        } else if (task.items.size() > 1) {
            task.title = task.items.get(0) + " 等 " + task.items.size() + " 个文件";
        }
        this.tasks.put(id, task);
        this.handler.post(new ScheduledTaskRunnable(this, id, task, 0));
    }

    /** Bytes sent so far; refreshes speed, ETA and (throttled) the progress notice. */
    @JavascriptInterface
    public void onUploadProgress(String id, long loadedBytes, long totalBytes) {
        UploadTask task = id == null ? null : this.tasks.get(id);
        if (task == null) {
            return;
        }
        long now = System.currentTimeMillis();
        task.uploadedBytes = loadedBytes;
        if (totalBytes > 0L) {
            task.totalBytes = totalBytes;
        }
        long elapsed = now - task.startTime;
        task.speedBytesPerSec = elapsed > 0L ? loadedBytes * 1000L / elapsed : 0L;
        task.etaSeconds = task.speedBytesPerSec > 0L && task.totalBytes > loadedBytes
                ? (task.totalBytes - loadedBytes) / task.speedBytesPerSec : 0L;
        if (now - task.lastUpdateTime >= PROGRESS_INTERVAL_MS || (task.totalBytes > 0L && loadedBytes >= task.totalBytes)) {
            task.lastUpdateTime = now;
            this.handler.post(new ScheduledTaskRunnable(this, id, task, 0));
        }
    }

    /** The upload ended: success shows the completion notice, failure only drops the progress notice. */
    @JavascriptInterface
    public void onUploadEnd(String id, String name, boolean success) {
        UploadTask task = id == null ? null : this.tasks.remove(id);
        if (task == null) {
            return;
        }
        if (success) {
            this.handler.post(new UploadCompleteNotifier(task, this, id, name == null ? "" : name));
        } else {
            this.handler.post(new DismissNotificationRunnable(this, notificationId(id), 2));
        }
    }

    /** Ongoing progress notice of one upload; skipped once the upload has ended. */
    public void showProgressNotification(String id, UploadTask task) {
        if (this.tasks.get(id) != task) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int notificationId = notificationId(id);
        boolean unknownTotal = task.totalBytes <= 0L;
        int percent = unknownTotal ? 0 : (int) Math.min(100L, task.uploadedBytes * 100L / task.totalBytes);
        Intent intent = new Intent(this.activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this.activity, notificationId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.activity, CHANNEL_ID)
                .setContentTitle(task.title.isEmpty() ? "正在上传" : task.title)
                .setContentText(DownloadCard.formatProgress(percent, task.uploadedBytes, task.totalBytes,
                        task.speedBytesPerSec, task.etaSeconds))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setProgress(100, percent, unknownTotal)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent);
        this.notificationManager.notify(notificationId, builder.build());
    }
}
