/*
 * Routes the web view's browser events into MainActivity. Console messages with a fixed prefix are
 * copied to logcat, and location and before-unload prompts are accepted without asking the user.
 * Only audio, video and protected-media permission requests are granted. When page progress
 * reaches 100, the activity's loading flag and pending timeout are cleared. A file chooser request
 * stores the page's callback on the activity before a picker is launched, and the activity's
 * result callbacks later answer and clear it.
 */
package app.update;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.evralin.pan.Constants;
import cn.evralin.pan.MainActivity;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class CustomWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public CustomWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage != null ? consoleMessage.message() : null;
        if (message == null) {
            return super.onConsoleMessage(consoleMessage);
        }
        // The prefix match is case-sensitive. Every message, logged or not, still goes to the
        // default handler.
        if (StringsKt.startsWith(message, "UPIDX:", false)) {
            Log.d("WebConsole", message);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (callback != null) {
            // The false last argument grants location for this request only, without remembering
            // it.
            callback.invoke(origin, true, false);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult) {
        if (jsResult != null) {
            // Confirming lets the page leave without a dialog, and returning true marks the prompt
            // as handled here.
            jsResult.confirm();
        }
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        String[] resources;
        if (permissionRequest != null) {
            resources = permissionRequest.getResources();
        } else {
            resources = null;
        }
        // A null request or a null resource list leaves the request unanswered.
        if (resources == null) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (String str : resources) {
            if (str != null) {
                // Other resources are dropped, so a request for audio plus midi is granted for
                // audio only.
                switch (str) {
                    case "android.webkit.resource.AUDIO_CAPTURE":
                    case "android.webkit.resource.VIDEO_CAPTURE":
                    case "android.webkit.resource.PROTECTED_MEDIA_ID":
                        arrayList.add(str);
                        break;
                }
            }
        }
        if (!arrayList.isEmpty()) {
            permissionRequest.grant((String[]) arrayList.toArray(new String[0]));
        } else {
            permissionRequest.deny();
        }
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView webView, int progress) {
        super.onProgressChanged(webView, progress);
        // Page-finished does the same reset. Whichever arrives first cancels the timeout, and the
        // second removal does nothing.
        if (progress == 100) {
            MainActivity mainActivity = this.activity;
            mainActivity.isLoading = false;
            mainActivity.handler.removeCallbacks(mainActivity.loadTimeoutTask);
        }
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        // A new chooser overwrites any earlier stored callback.
        mainActivity.filePathCallback = valueCallback;
        String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null;
        // An empty accept list is treated like a missing one and becomes a single any-type entry.
        if (acceptTypes != null && acceptTypes.length == 0) {
            acceptTypes = null;
        }
        if (acceptTypes == null) {
            acceptTypes = new String[]{"*/*"};
        }
        if (Build.VERSION.SDK_INT >= 33) {
            ArrayList<String> arrayList = new ArrayList<>(acceptTypes.length);
            for (String str : acceptTypes) {
                arrayList.add("*/*");
            }
            mainActivity.multipleFilesLauncher.launch(arrayList.toArray(new String[0]));
            return true;
        }
        try {
            // Older versions pass the page's accept types as a MIME filter on a GET_CONTENT
            // intent. The result comes back through the activity under the shared request code.
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", acceptTypes);
            mainActivity.startActivityForResult(intent, Constants.FILE_PICKER_REQUEST_CODE);
            return true;
        } catch (Exception e) {
            mainActivity.singleFileLauncher.launch("*/*");
            return true;
        }
    }
}
