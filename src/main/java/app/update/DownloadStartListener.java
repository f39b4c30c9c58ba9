/*
 * Receives WebView download requests and passes them to DownloadService.startDownload with the
 * activity as context, along with the URL, user agent, content disposition and MIME type.
 */
package app.update;

import android.webkit.DownloadListener;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.service.DownloadService;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimeType, long contentLength) {
        MainActivity context = this.activity;
        // Each checkNotNull throws before any download starts if the WebView passed null for that
        // string.
        Intrinsics.checkNotNull(url);
        Intrinsics.checkNotNull(userAgent);
        Intrinsics.checkNotNull(contentDisposition);
        Intrinsics.checkNotNull(mimeType);
        DownloadService.startDownload(context, url, userAgent, contentDisposition, mimeType);
    }
}
