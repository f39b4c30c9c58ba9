package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.evralin.pan.service.DownloadService;

/**
 * Broadcast form of the cancel command (kind 1): "download_id" cancels one download, no id
 * cancels all.
 */
public final class CancelReceiver extends BroadcastReceiver {
    public final int kind;
    public final DownloadService service;

    public CancelReceiver(int kind, DownloadService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !DownloadService.ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            return;
        }
        Long id = intent.hasExtra(DownloadService.EXTRA_CANCEL_ID) ? intent.getLongExtra(DownloadService.EXTRA_CANCEL_ID, -1L) : null;
        this.service.cancelDownload(id);
    }
}
