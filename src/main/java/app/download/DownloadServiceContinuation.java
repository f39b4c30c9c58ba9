/*
 * Holds the suspended state of DownloadService.Companion.runDownload between suspension points:
 * the task, service, path, last result and the label that selects where execution resumes.
 * Resuming stores the result and calls runDownload again with this continuation, passing null for
 * the other two arguments.
 */
package app.download;

import cn.evralin.pan.service.DownloadService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DownloadServiceContinuation extends ContinuationImpl {
    public DownloadTask task;
    public DownloadService downloadService;
    public String path;
    public Object result;
    public int label;
    public final DownloadService service;

    public DownloadServiceContinuation(DownloadService service, Continuation completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flag the continuation as resumed before re-entering the suspend function
        this.label |= Integer.MIN_VALUE;
        return DownloadService.Companion.runDownload(this.service, null, null, this);
    }
}
