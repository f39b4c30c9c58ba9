/*
 * Controls navigation and load state for MainActivity's web view. Both URL-loading overrides
 * funnel into one host check. That check keeps the home domain and its subdomains in the view and
 * hands other links to outside apps. Page start sets the activity's loading flag and rearms its
 * load timeout; page finish clears both. Each of the two also posts a numbered activity task to
 * the UI thread. Main-frame network errors, main-frame HTTP statuses of 400 or more, and every
 * certificate error switch the activity to its error page.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import kotlin.text.StringsKt;


public final class CustomWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public CustomWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    // Opens links to other hosts outside the app; returns true when the web view must not load the URL
    public final boolean handleExternalUrl(String url) {
        Context context = this.activity;
        // Null URLs and URLs in the app's own scheme return false, so the web view loads them
        // itself.
        if (url != null && !StringsKt.startsWith(url, "exampleapp://", false)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // A URL without a host, such as mailto:x, gets an empty host, fails the domain test
            // and is sent to an outside app.
            if (host == null) {
                host = "";
            }
            // An exact match or any subdomain stays, so a.files.example loads here.
            // files.example.org fails both tests and goes out.
            if (host.equals("files.example") || StringsKt.endsWith(host, ".files.example", false)) {
                return false;
            }
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", uri));
                return true;
            } catch (Exception e) {
                Toast.makeText(context, R.string.external_app_error, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity mainActivity = this.activity;
        mainActivity.isLoading = false;
        mainActivity.handler.removeCallbacks(mainActivity.loadTimeoutTask);
        mainActivity.runOnUiThread(new ActivityTask(mainActivity, 13));
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MainActivity mainActivity = this.activity;
        mainActivity.isLoading = true;
        Handler handler = mainActivity.handler;
        ActivityTask timeoutTask = mainActivity.loadTimeoutTask;
        // Removing before posting keeps a single pending timeout when pages start in quick
        // succession.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, mainActivity.loadTimeoutMs);
        mainActivity.runOnUiThread(new ActivityTask(mainActivity, 12));
    }

    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images are ignored. Only the main document shows the
        // error page.
        if (request != null && request.isForMainFrame()) {
            this.activity.showErrorPage();
        }
    }

    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // A null response counts as status 0 and never triggers the error page.
        if (request != null && request.isForMainFrame() && (errorResponse != null ? errorResponse.getStatusCode() : 0) >= 400) {
            this.activity.showErrorPage();
        }
    }

    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Hosts are matched as case-sensitive substrings anywhere in the URL, not only in its
        // host.
        String url = error != null ? error.getUrl() : null;
        if (url == null) {
            url = "";
        }
        // No host continues after a certificate error, known or not: the load is cancelled and
        // the error page shown
        boolean known = false;
        for (String host : NetworkHosts.appHosts) {
            if (StringsKt.contains(url, host, false)) {
                known = true;
                break;
            }
        }
        if (!known) {
            for (String host : NetworkHosts.oauthHosts) {
                if (StringsKt.contains(url, host, false)) {
                    known = true;
                    break;
                }
            }
        }
        if (!known) {
            if (handler != null) {
                handler.cancel();
            }
            this.activity.showErrorPage();
            return;
        }
        if (handler != null) {
            handler.cancel();
        }
        this.activity.showErrorPage();
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleExternalUrl(url);
    }

    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url;
        return handleExternalUrl((request != null && (url = request.getUrl()) != null) ? url.toString() : null);
    }
}
