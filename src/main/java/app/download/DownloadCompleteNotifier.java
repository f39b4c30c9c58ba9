/*
 * Runs once a download finishes: if the download's sink is a file with an apk extension it
 * launches an install job, then, if the service may post notifications, it posts two completion
 * notifications. The first, at notificationId + 20000, opens MainActivity and gets a
 * CancelNotificationTask launched in the service scope. The second, at notificationId + 10000,
 * opens the downloaded content itself, with a fallback chain when that cannot be built. invoke
 * makes a fresh copy through create, bound to the given continuation, and runs invokeSuspend on
 * it. Every copy shares the same service and download.
 */
package app.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.service.DownloadService;

import app.callbacks.BinaryFunction;
import app.compat.NotificationAction;
import app.compat.NotificationBuilder;
import app.continuations.Resumable;
import app.coroutines.SuspendBlock;
import app.handler.InstallListener;
import app.jobs.Launcher;
import app.sink.DownloadSink;
import app.support.Checks;
import app.text.StringUtils;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.Locale;

public final class DownloadCompleteNotifier extends SuspendBlock implements BinaryFunction {
    public final DownloadTask download;
    public final DownloadService service;

    public DownloadCompleteNotifier(DownloadService service, DownloadTask download, Resumable continuation) {
        super(continuation);
        this.service = service;
        this.download = download;
    }

    /**
     * The first argument is ignored and only the continuation in the second is used, so each call
     * runs on a new instance rather than on this one.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((DownloadCompleteNotifier) create((Resumable) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable continuation) {
        return new DownloadCompleteNotifier(this.service, this.download, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Whatever result is passed in goes through Checks.throwOnFailure before any notification
        // work starts.
        Checks.throwOnFailure(obj);
        DownloadService service = this.service;
        DownloadTask download = this.download;
        DownloadSink sink = download.sink;
        // Only a FileSink yields a local file; any other sink leaves file null, which skips the
        // install step below.
        FileSink fileSink = sink instanceof FileSink ? (FileSink) sink : null;
        File file = fileSink != null ? fileSink.file : null;
        // Downloaded APK files are handed to the installer
        if (file != null && StringUtils.getExtensionOrDefault(file.getName(), "").equalsIgnoreCase("apk")) {
            // The install job is launched whether or not notifications are allowed, and before
            // either notification is posted.
            InstallListener installListener = new InstallListener(service, 1, download);
            ApkInstallJob installJob = new ApkInstallJob(service, file, installListener, null);
            Launcher.launch(ApkInstaller.scope, null, installJob, 3);
        }
        String fileName = download.fileName;
        int i2 = download.notificationId;
        // The permission check gates each of the two notification blocks separately, so both are
        // skipped together when it fails.
        if (service.canPostNotifications()) {
            // The offsets keep the ids apart. With notificationId 5 this notification uses 20005,
            // the detailed one below uses 10005 and the install action's PendingIntent uses
            // request code 6. NotificationUpdateJob posts progress under 5 itself.
            int i3 = i2 + 20000;
            Intent intent = new Intent(service, MainActivity.class);
            intent.addFlags(268435456);
            PendingIntent activity = PendingIntent.getActivity(service, i3, intent, 201326592);
            NotificationBuilder notificationBuilder = new NotificationBuilder(service, "download_channel");
            notificationBuilder.contentTitle = NotificationBuilder.styled("\u4e0b\u8f7d\u5b8c\u6210");
            notificationBuilder.contentText = NotificationBuilder.styled(fileName);
            notificationBuilder.notification.icon = android.R.drawable.stat_sys_download_done;
            notificationBuilder.setFlag(2);
            notificationBuilder.setFlag(16);
            notificationBuilder.setFlag(8);
            // when is set a minute ahead and showWhen is turned off, so no time is displayed.
            notificationBuilder.notification.when = System.currentTimeMillis() + 60000;
            notificationBuilder.showWhen = false;
            notificationBuilder.priority = 0;
            notificationBuilder.contentIntent = activity;
            notificationBuilder.visibility = 1;
            // The promoted-ongoing request extra is added only on API 36 and above; older releases
            // get the notification without it.
            if (Build.VERSION.SDK_INT >= 36) {
                notificationBuilder.getExtras().putBoolean("android.requestPromotedOngoing", true);
            }
            NotificationManager notificationManager = service.notificationManager;
            // An unset notificationManager throws the uninitialized-property exception; the throw
            // null after it is never reached.
            if (notificationManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notificationManager");
                throw null;
            }
            notificationManager.notify(i3, notificationBuilder.build());
            // CancelNotificationTask receives the same notificationId + 20000 id, so it targets
            // this first notification, not the detailed one.
            Launcher.launch(service.scope, null, new CancelNotificationTask(service, i3, null), 3);
        }
        if (service.canPostNotifications()) {
            // The service leaves the foreground only when activeDownloads holds at most one entry;
            // while more are listed it stays in the foreground.
            if (service.activeDownloads.size() <= 1) {
                service.stopForeground(1);
            }
            DownloadSink sink2 = download.sink;
            String str = download.mimeType;
            Intent intent2 = null;
            // For a UriSink the sink's URI is opened directly. This branch sits outside the try,
            // so the folder fallback never applies to it.
            if (sink2 instanceof UriSink) {
                MimeTypeMap singleton = MimeTypeMap.getSingleton();
                String lowerCase = StringUtils.getExtensionOrDefault(fileName, "").toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(lowerCase);
                if (mimeTypeFromExtension == null) {
                    mimeTypeFromExtension = str.length() != 0 ? str : "*/*";
                }
                Intent intent3 = new Intent(Intent.ACTION_VIEW);
                intent3.setDataAndType(((UriSink) sink2).uri, mimeTypeFromExtension);
                intent3.addFlags(1);
                intent2 = intent3;
            } else {
                try {
                    FileSink fileSink2 = sink2 instanceof FileSink ? (FileSink) sink2 : null;
                    File file2 = fileSink2 != null ? fileSink2.file : null;
                    // A sink that is neither a UriSink nor a FileSink, or a FileSink whose file is
                    // null, just opens MainActivity.
                    if (file2 == null) {
                        intent2 = new Intent(service, MainActivity.class);
                    } else {
                        // The content URI uses the authority packageName + ".fileprovider". If
                        // building it throws, the catch below takes over.
                        Uri uriForFile = FileProvider.d(service, file2, service.getPackageName() + ".fileprovider");
                        MimeTypeMap singleton2 = MimeTypeMap.getSingleton();
                        // The MIME type is looked up from the extension, as in the Uri branch.
                        String lowerCase2 = StringUtils.getExtensionOrDefault(file2.getName(), "").toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                        String mimeTypeFromExtension2 = singleton2.getMimeTypeFromExtension(lowerCase2);
                        if (mimeTypeFromExtension2 == null) {
                            mimeTypeFromExtension2 = str.length() == 0 ? "*/*" : str;
                        }
                        Intent intent4 = new Intent(Intent.ACTION_VIEW);
                        intent4.setDataAndType(uriForFile, mimeTypeFromExtension2);
                        intent4.setFlags(1);
                        intent2 = intent4;
                    }
                } catch (Exception unused) {
                    // Fall back to opening the download folder, then the app itself
                    try {
                        // The fallback target is the named folder under the public Downloads
                        // directory, with the type resource/folder.
                        File file3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EvralinCloudStorage");
                        Intent intent5 = new Intent(Intent.ACTION_VIEW);
                        intent5.setDataAndType(Uri.fromFile(file3), "resource/folder");
                        intent5.addFlags(268435456);
                        intent2 = intent5;
                    } catch (Exception unused2) {
                    }
                    // intent2 is still null here only when building the folder intent also threw.
                    if (intent2 == null) {
                        intent2 = new Intent(service, MainActivity.class);
                    }
                }
            }
            // The request code is fileName.hashCode(), so two downloads with equal names use the
            // same request code.
            PendingIntent activity2 = PendingIntent.getActivity(service, fileName.hashCode(), intent2, 201326592);
            NotificationBuilder notificationBuilder2 = new NotificationBuilder(service, "download_channel");
            notificationBuilder2.contentTitle = NotificationBuilder.styled("\u4e0b\u8f7d\u5b8c\u6210");
            notificationBuilder2.contentText = NotificationBuilder.styled(fileName);
            notificationBuilder2.notification.icon = android.R.drawable.stat_sys_download_done;
            // Unlike the first notification, only flag 16 is set here, and neither when nor
            // showWhen is changed.
            notificationBuilder2.setFlag(16);
            notificationBuilder2.priority = 0;
            notificationBuilder2.contentIntent = activity2;
            notificationBuilder2.visibility = 1;
            // This check uses download.fileName, not the sink's file, so a UriSink download named
            // *.apk also gets the install action.
            if (StringUtils.getExtensionOrDefault(fileName, "").equalsIgnoreCase("apk")) {
                // The action label comes from a string resource.
                String string = service.getString(2131689558);
                Intent intent6 = new Intent(service, DownloadService.class);
                intent6.setAction("cn.evralin.pan.action.INSTALL_APK");
                // When the action is tapped, DownloadService receives sinkPath under
                // extra_apk_path together with the INSTALL_APK action.
                intent6.putExtra("extra_apk_path", download.sinkPath);
                PendingIntent service2 = PendingIntent.getService(service, i2 + 1, intent6, 201326592);
                notificationBuilder2.actions.add(new NotificationAction(0, string, service2));
            }
            NotificationManager notificationManager2 = service.notificationManager;
            if (notificationManager2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notificationManager");
                throw null;
            }
            // Posting under notificationId + 10000 means this replaces neither the progress
            // notification at notificationId nor the first completion notification at +20000.
            notificationManager2.notify(i2 + 10000, notificationBuilder2.build());
        }
        // The body returns Unit without suspending, so it all runs in one step.
        return Unit.INSTANCE;
    }
}
