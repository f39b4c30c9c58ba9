package app.download;

import cn.evralin.pan.service.DownloadService;

/**
 * State machine that lets runDownload suspend and resume, keeping its locals and resume label
 * here.
 */
public final class DownloadServiceContinuation extends W0.b_2 {
    public DownloadTask task;
    public DownloadService downloadService;
    public String path;
    public Object result;
    public int label;
    public final DownloadService service;

    public DownloadServiceContinuation(DownloadService service, W0.b_2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object i(Object result) {
        this.result = result;
        // Flag the continuation as resumed before re-entering the suspend function
        this.label |= Integer.MIN_VALUE;
        // Null arguments are passed because runDownload restores its state from this continuation.
        return DownloadService.runDownload(this.service, null, null, this);
    }
}
