/*
 * Runs one APK install as a coroutine body: it checks the file, reads its package name, checks the
 * install permission, then offers the APK to an installer activity through ApkInstaller.installApk
 * and, if none takes it, streams it into a PackageInstaller session.
 * ApkInstaller.pendingInstallPath is shared state that marks the file being installed; a call for
 * the same path while it is set does no new work and reports IdleResult. Immediate outcomes are
 * posted to the listener through ApkInstaller.mainHandler. A committed session instead registers
 * an InstallResultReceiver and a PendingInstall under its session id, and that receiver reports
 * later.
 */
package app.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import E.PathRunnable;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * A two-argument suspend lambda whose body never suspends; create copies the captured context, APK
 * file and listener into every new instance.
 */
public final class ApkInstallContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final File $apkFile;
    /**
     * Held as Lambda but always the Function1 passed in; it is cast back when handed to
     * PendingInstall and PathRunnable.
     */
    public final Lambda $listener;
    public final Context $context;

    public ApkInstallContinuation(Context context, File apkFile, Function1 listener, Continuation completion) {
        super(2, completion);
        this.$context = context;
        this.$apkFile = apkFile;
        this.$listener = (Lambda) listener;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create builds a fresh instance bound to the caller's completion, so each launch runs on
        // its own copy; the result is always Unit because invokeSuspend finishes without
        // suspending.
        ApkInstallContinuation continuation = (ApkInstallContinuation) this.create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        continuation.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ApkInstallContinuation(this.$context, this.$apkFile, (Function1) this.$listener, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        InstallError sessionFailed = InstallError.SESSION_FAILED;
        // Rethrows if the coroutine was resumed with a failure, before any install work starts.
        ResultKt.throwOnFailure(result);
        Context context = this.$context;
        File apkFile = this.$apkFile;
        Lambda listener = this.$listener;
        String absolutePath = apkFile.getAbsolutePath();
        // A repeated request for the path already being installed skips all work and falls through
        // with the IdleResult default.
        boolean alreadyPending = Intrinsics.areEqual(ApkInstaller.pendingInstallPath, absolutePath);
        InstallResult installResult = IdleResult.INSTANCE;
        if (!alreadyPending) {
            // Claim the path before any checks; every failure branch below resets it to null so a
            // later attempt is not blocked.
            ApkInstaller.pendingInstallPath = absolutePath;
            boolean exists = apkFile.exists();
            InstallError corruptApk = InstallError.CORRUPT_APK;
            InstallResultReceiver receiver = null;
            // A missing or zero-length file is reported as CORRUPT_APK without being parsed.
            if (exists && apkFile.length() != 0L) {
                String packageName;
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo;
                    // From API 33 the overload taking PackageInfoFlags is used; older levels take
                    // the int flags form.
                    if (Build.VERSION.SDK_INT >= 33) {
                        packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.PackageInfoFlags.of(0L));
                    } else {
                        packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                    }
                    if (packageInfo != null) {
                        packageName = packageInfo.packageName;
                    } else {
                        packageName = null;
                    }
                } catch (Exception e) {
                    packageName = null;
                }

                if (packageName == null) {
                    ApkInstaller.pendingInstallPath = null;
                    installResult = new FailedInstall(null, corruptApk);
                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    // From API 26 the app needs the user's permission to request installs; without
                    // it the listener gets NEEDS_PERMISSION and nothing is launched.
                    if (sdk >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
                        ApkInstaller.pendingInstallPath = null;
                        installResult = StatusResult.NEEDS_PERMISSION;
                    } else if (ApkInstaller.installApk(context, apkFile, "android.intent.action.VIEW")) {
                        ApkInstaller.pendingInstallPath = null;
                    } else if (ApkInstaller.installApk(context, apkFile, "android.intent.action.INSTALL_PACKAGE")) {
                        ApkInstaller.pendingInstallPath = null;
                    } else {
                        // No installer activity took the APK: stream it into a PackageInstaller session instead
                        PackageManager packageManager = context.getPackageManager();
                        try {
                            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                            // setAppPackageName is skipped for an empty name.
                            if (packageName.length() > 0) {
                                params.setAppPackageName(packageName);
                            }
                            int sessionId = packageManager.getPackageInstaller().createSession(params);
                            PackageInstaller.Session session = packageManager.getPackageInstaller().openSession(sessionId);
                            // The receiver is registered before commit so the system's status
                            // broadcast cannot arrive unheard.
                            receiver = new InstallResultReceiver();
                            IntentFilter filter = new IntentFilter("com.example.pan.action.INSTALL_RESULT");
                            // From API 33 a runtime receiver must declare its export state; not
                            // exported keeps the broadcast within this app.
                            if (sdk >= 33) {
                                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                context.registerReceiver(receiver, filter);
                            }

                            String apkPath = apkFile.getAbsolutePath();
                            Intrinsics.checkNotNullExpressionValue(apkPath, "getAbsolutePath(...)");
                            // The listener is stored under the session id before commit;
                            // InstallResultReceiver looks it up by the SESSION_ID extra.
                            ApkInstaller.pendingInstalls.put(sessionId, new PendingInstall(apkPath, (Function1) listener));
                            // The request code is the APK path's hash, so installs of different
                            // files get distinct PendingIntents. The system fills the session id,
                            // status and confirmation intent in when it reports, so the intent is
                            // mutable (FLAG_MUTABLE from API 31, the default before) and
                            // update-current.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                                    apkFile.getAbsolutePath().hashCode(),
                                    new Intent("com.example.pan.action.INSTALL_RESULT").setPackage(context.getPackageName()),
                                    (sdk >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                Intrinsics.checkNotNull(session);
                                // The session entry is named after the file and sized to the
                                // file's length, so the installer knows how many bytes to expect.
                                OutputStream out = session.openWrite("download_" + apkFile.getName(), 0L, apkFile.length());
                                Intrinsics.checkNotNullExpressionValue(out, "openWrite(...)");
                                try {
                                    try (FileInputStream in = new FileInputStream(apkFile)) {
                                        // Copies in 256 KiB chunks until read returns -1; the file
                                        // stream is closed by try-with-resources and the session
                                        // stream in the finally block.
                                        byte[] buffer = new byte[262144];
                                        while (true) {
                                            int read = in.read(buffer);
                                            if (read == -1) {
                                                break;
                                            }
                                            out.write(buffer, 0, read);
                                        }
                                        out.flush();
                                    }
                                } finally {
                                    out.close();
                                }
                                // Commit happens only after the session stream is closed; the
                                // IntentSender from the broadcast PendingIntent is how the outcome
                                // reaches the receiver.
                                session.commit(pendingIntent.getIntentSender());
                                session.close();
                                // The registered receiver reports the outcome
                                installResult = null;
                            } catch (Exception e) {
                                // A failure after the session opened abandons it, drops its
                                // pending entry and receiver, frees the path and reports
                                // SESSION_FAILED with the exception message.
                                try {
                                    Intrinsics.checkNotNull(session);
                                    session.abandon();
                                } catch (Exception ignored) {
                                }
                                ApkInstaller.pendingInstalls.remove(sessionId);
                                try {
                                    context.unregisterReceiver(receiver);
                                } catch (Exception ignored) {
                                }
                                ApkInstaller.pendingInstallPath = null;
                                installResult = new FailedInstall(e.getMessage(), sessionFailed);
                            }
                        } catch (Exception e) {
                            // Here the session id may not exist yet, so pending entries are
                            // removed by matching the APK path instead; the receiver is
                            // unregistered only if it was created.
                            ApkInstaller.pendingInstalls.entrySet().removeIf(
                                    entry -> entry.getValue().apkPath.equals(apkFile.getAbsolutePath()));
                            if (receiver != null) {
                                try {
                                    context.unregisterReceiver(receiver);
                                } catch (Exception ignored) {
                                }
                            }
                            ApkInstaller.pendingInstallPath = null;
                            installResult = new FailedInstall(e.getMessage(), sessionFailed);
                        }
                    }
                }
            } else {
                ApkInstaller.pendingInstallPath = null;
                installResult = new FailedInstall(null, corruptApk);
            }
        }

        // Null means a session was committed and the receiver will post the result; every other
        // outcome, IdleResult included, is posted now.
        if (installResult != null) {
            ApkInstaller.mainHandler.post(new PathRunnable((Function1) this.$listener, installResult));
        }

        return Unit.INSTANCE;
    }
}
