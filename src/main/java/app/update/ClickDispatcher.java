/*
 * Routes clicks from several screens through one listener: the integer action picks a handler, and
 * target and payload are cast to the types that handler expects. Action 0 tries, in a fixed order,
 * to show the app's download folder in a file manager. If that fails, it falls back to the system
 * downloads screen, then the saved file, then a toast. Actions 1 to 3 handle a guide dialog, a web
 * page load and a project link. Any other action sends the user to install-permission settings.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.List;
import java.util.Locale;

// Shared click listener; action selects which handler runs.
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 to 3 each have their own handler, and every other value falls
     * into the install-permission branch.
     */
    public final int action;
    /**
     * Its runtime type must match what the chosen branch casts it to (DownloadCard for action 0,
     * SharedPreferences for action 1), or onClick throws ClassCastException.
     */
    public final Object target;
    /**
     * Second object of the chosen branch; for action 0 it is the Context used for every launch and
     * toast.
     */
    public final Object payload;

    public ClickDispatcher(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        Object p = payload;
        Object t = target;
        switch (action) {
            case 0: {
                DownloadCard downloadCard = (DownloadCard) t;
                Context context = (Context) p;
                Intrinsics.checkNotNullParameter(downloadCard, "this$0");
                // Only state 1 opens anything; for any other state the click does nothing.
                if (downloadCard.state == 1) {
                    String path = downloadCard.savePath;
                    // The target is a fixed subfolder of the public Downloads directory; mkdirs
                    // runs only when it is absent, and its result is not checked.
                    File fb = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EvralinCloudStorage");
                    if (!fb.exists()) fb.mkdirs();
                    Uri furi = null;
                    try {
                        // If the folder lies outside the provider's configured paths,
                        // getUriForFile throws and furi stays null. All three folder strategies
                        // are then skipped, and the downloads-screen fallback runs instead.
                        furi = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fb);
                    } catch (Exception e) {
                    }
                    if (furi != null) {
                        // Each strategy below tries both MIME types in this order.
                        String[] fmimes = {"resource/folder", "vnd.android.document/directory"};
                        try {
                            PackageManager pm = context.getPackageManager();
                            // This scan only logs installed apps whose package name or label looks
                            // like a file manager; it has no effect on which app is launched.
                            List apps = pm.getInstalledApplications(0);
                            for (Object o : apps) {
                                ApplicationInfo ai = (ApplicationInfo) o;
                                String pn = ai.packageName;
                                Intrinsics.checkNotNullExpressionValue(pn, "packageName");
                                String pnl = pn.toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(pnl, "toLowerCase(...)");
                                String label = "";
                                try {
                                    label = pm.getApplicationLabel(ai).toString();
                                } catch (Exception e) {
                                }
                                if (StringsKt.contains(pnl, "filemanager", false) || StringsKt.contains(pnl, "fileexplorer", false) || StringsKt.contains(pnl, "hidisk", false)
                                    || StringsKt.contains(pnl, "myfiles", false) || StringsKt.contains(label, "\u6587\u4ef6", false) || StringsKt.contains(label, "Files", false)) {
                                    Log.d("OpenFolder", "installed fm pkg=" + ai.packageName + " label=" + label);
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Brand and manufacturer are joined and lowercased, so a match on either
                        // selects the list. For example, brand "Redmi" with manufacturer "Xiaomi"
                        // becomes "redmi xiaomi" and takes the second branch.
                        String brand = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(brand, "toLowerCase(...)");
                        // Known file manager packages for the device brand
                        List oemFm;
                        if (StringsKt.contains(brand, "oppo", false) || StringsKt.contains(brand, "oneplus", false) || StringsKt.contains(brand, "realme", false)) {
                            oemFm = ArraysKt.asList(new String[]{"com.oplus.filemanager", "com.coloros.filemanager", "com.coloros.filemanagerlite"});
                        } else if (StringsKt.contains(brand, "xiaomi", false) || StringsKt.contains(brand, "redmi", false) || StringsKt.contains(brand, "poco", false)) {
                            oemFm = ArraysKt.asList(new String[]{"com.miui.fileexplorer", "com.android.fileexplorer"});
                        } else if (StringsKt.contains(brand, "huawei", false) || StringsKt.contains(brand, "honor", false)) {
                            oemFm = ArraysKt.asList(new String[]{"com.huawei.hidisk", "com.huawei.filemanager"});
                        } else if (StringsKt.contains(brand, "vivo", false) || StringsKt.contains(brand, "iqoo", false)) {
                            oemFm = ArraysKt.asList(new String[]{"com.vivo.filemanager", "com.android.fileexplorer"});
                        } else if (StringsKt.contains(brand, "samsung", false)) {
                            oemFm = CollectionsKt.listOf("com.sec.android.app.myfiles");
                        } else {
                            // Unrecognised brands get an empty list, so the loop below does
                            // nothing and the documents URI is tried next.
                            oemFm = CollectionsKt.emptyList();
                        }
                        // Tries every package with every MIME type, package first, so a
                        // two-package list gives up to four intents. The first intent that
                        // resolves is launched and onClick returns; an exception in one attempt is
                        // logged and the next pair is tried.
                        for (Object oe : oemFm) {
                            String pkg = (String) oe;
                            for (String omime : fmimes) {
                                try {
                                    Intent oi = new Intent(Intent.ACTION_VIEW);
                                    oi.setDataAndType(furi, omime);
                                    oi.setPackage(pkg);
                                    oi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (oi.resolveActivity(context.getPackageManager()) != null) {
                                        Log.d("OpenFolder", "OEM ok pkg=" + pkg + " mime=" + omime);
                                        context.startActivity(oi); return;
                                    }
                                    Log.d("OpenFolder", "OEM no-resolve pkg=" + pkg + " mime=" + omime);
                                } catch (Exception e) {
                                    Log.d("OpenFolder", "OEM err pkg=" + pkg + " mime=" + omime + ": " + e.getMessage());
                                }
                            }
                        }
                        try {
                            // Addresses the same folder through the external storage documents
                            // provider rather than the app's FileProvider. No read-grant flag or
                            // explicit package is set, so the system chooses the handler.
                            Uri durl = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/EvralinCloudStorage");
                            for (String dmime : fmimes) {
                                Intent di = new Intent(Intent.ACTION_VIEW);
                                di.setDataAndType(durl, dmime);
                                di.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (di.resolveActivity(context.getPackageManager()) != null) {
                                    Log.d("OpenFolder", "docURI ok mime=" + dmime + ", launching");
                                    try { context.startActivity(di); return; } catch (Exception e) { Log.d("OpenFolder", "docURI startActivity err mime=" + dmime + ": " + e.getMessage()); }
                                }
                            }
                        } catch (Exception ex) {
                        }
                        // Last folder strategy: query every default-capable handler for the
                        // FileProvider URI and launch one explicitly. A failed query counts as no
                        // handlers.
                        for (String mime : fmimes) {
                            Intent fi = new Intent(Intent.ACTION_VIEW);
                            fi.setDataAndType(furi, mime);
                            fi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            List resolved;
                            try {
                                PackageManager pm = context.getPackageManager();
                                resolved = pm.queryIntentActivities(fi, PackageManager.MATCH_DEFAULT_ONLY);
                                Intrinsics.checkNotNull(resolved);
                            } catch (Exception e) {
                                resolved = CollectionsKt.emptyList();
                            }
                            if (!resolved.isEmpty()) {
                                // Prefer any handler other than the system documents UI
                                ResolveInfo pick = null;
                                for (Object ri : resolved) {
                                    ResolveInfo r = (ResolveInfo) ri;
                                    if (!Intrinsics.areEqual(r.activityInfo.packageName, "com.android.documentsui")) { pick = r; break; }
                                }
                                // The documents UI is used only when it is the sole handler found;
                                // if the launch fails, the next MIME type is tried.
                                if (pick == null) pick = (ResolveInfo) CollectionsKt.first(resolved);
                                try {
                                    Log.d("OpenFolder", "launching resolved fm pkg=" + pick.activityInfo.packageName + " mime=" + mime);
                                    // Setting the class name pins the launch to the picked
                                    // activity, so no chooser appears.
                                    fi.setClassName(pick.activityInfo.packageName, pick.activityInfo.name);
                                    context.startActivity(fi); return;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // Reached when the folder URI could not be built or no folder strategy
                    // launched; opened records whether a fallback below started an activity.
                    boolean opened = false;
                    try {
                        // If the system downloads screen launches, the saved file is not opened.
                        Intent download = new Intent("android.intent.action.VIEW_DOWNLOADS");
                        download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (download.resolveActivity(context.getPackageManager()) != null) { context.startActivity(download); opened = true; }
                    } catch (Exception e) {
                    }
                    // The saved file is opened only when savePath is non-null and non-blank and
                    // the file still exists; otherwise opened stays false.
                    if (!opened && path != null && !StringsKt.isBlank(path)) {
                        try {
                            File file = new File(path);
                            if (!file.exists()) {
                            } else {
                                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                // The MIME type comes from the lowercased extension; for example,
                                // "Report.PDF" gives "pdf", which normally maps to
                                // application/pdf. An extension the map does not know yields null,
                                // which is replaced by the generic binary type.
                                String extension = FilesKt.getExtension(file).toLowerCase(Locale.ROOT);
                                Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                                if (mimeType == null) mimeType = "application/octet-stream";
                                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                                fileIntent.setDataAndType(uri, mimeType);
                                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (fileIntent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(fileIntent); opened = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Reached when neither fallback launched, including when one of them threw and
                    // the exception was swallowed.
                    if (!opened) {
                        Toast.makeText(context, "\u65e0\u6cd5\u6253\u5f00\u4e0b\u8f7d\u76ee\u5f55", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                SharedPreferences prefs = (SharedPreferences) t;
                Dialog dlg = (Dialog) p;
                // Both guide flags are written in one editor and applied asynchronously before the
                // dialog closes.
                prefs.edit().putBoolean("guided_live_update", true).putBoolean("guided_battery", true).apply();
                dlg.dismiss();
                return;
            }
            case 2: {
                Dialog dialog = (Dialog) t;
                MainActivity activity = (MainActivity) p;
                dialog.dismiss();
                // Set before loadUrl, so the flag is already true when the load begins.
                activity.skipLoadingOverlay = true;
                activity.getBinding().webView.loadUrl("https://files.example");
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) t;
                StudioProject project = (StudioProject) p;
                Intrinsics.checkNotNullParameter(project, "$project");
                activity.openUrl(project.url);
                return;
            }
            // Any action value outside 0 to 3 lands here; the dialog closes before the permission
            // toast and the settings screen appear.
            default: {
                Dialog dlg = (Dialog) t;
                Activity ctx = (Activity) p;
                Intrinsics.checkNotNullParameter(dlg, "$dialog");
                Intrinsics.checkNotNullParameter(ctx, "$activity");
                dlg.dismiss();
                Toast.makeText(ctx, ctx.getString(R.string.download_install_need_permission), Toast.LENGTH_LONG).show();
                // Tries the unknown-sources settings screen first and the app details screen
                // second, both scoped to this package by a package: URI. The first one that
                // resolves is launched and the method returns. Where the first screen does not
                // exist, resolveActivity returns null and the details screen is used.
                List<String> actions = ArraysKt.asList(new String[]{"android.settings.MANAGE_UNKNOWN_APP_SOURCES", "android.settings.APPLICATION_DETAILS_SETTINGS"});
                for (String action : actions) {
                    try {
                        Intent tip = new Intent(action, Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intrinsics.checkNotNullExpressionValue(tip, "addFlags(...)");
                        if (tip.resolveActivity(ctx.getPackageManager()) != null) {
                            ctx.startActivity(tip);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Only reached when neither settings screen resolved or both attempts threw.
                Toast.makeText(ctx, R.string.install_settings_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
