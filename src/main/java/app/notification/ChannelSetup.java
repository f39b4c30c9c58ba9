package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Channel and receiver helpers DownloadService calls from onCreate (API 26+; the receiver call
 * API 33+).
 */
public final class ChannelSetup {
    public static final String DOWNLOAD_CHANNEL_ID = "download_channel";

    private ChannelSetup() {
    }

    /** Nothing to prepare on SDK 35. */
    public static void prepareChannel() {
    }

    /** The download channel: low importance, so progress updates make no sound. */
    public static NotificationChannel createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("下载进度与完成通知");
        return channel;
    }

    /** SDK 35 has no channel setting for live updates. */
    public static void setLiveUpdateMode(NotificationChannel channel) {
    }

    /** SDK 35 has no channel setting for promoted ongoing notices. */
    public static void setRequestPromotedOngoing(NotificationChannel channel) {
    }

    /** No sound for download notices. */
    public static void setCustomSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /** No channel group is created, so none is set (a missing group would make creation throw). */
    public static void setGroup(NotificationChannel channel) {
    }

    /** Registers the cancel receiver for the app's own broadcasts only (API 33+). */
    public static void getCancelIntent(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
