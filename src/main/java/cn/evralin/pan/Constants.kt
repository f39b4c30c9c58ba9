/*
 * Holds app-wide configuration: domain allow-lists, callback URL markers, the app's custom scheme,
 * web and update endpoints, notification and request IDs, and the download folder name.
 * UpdateChecker reads UPDATE_URL and DOWNLOAD_FOLDER.
 */
package cn.evralin.pan

object Constants {

    /**
     * Host names of the app's own web service.
     */
    val ALLOWED_DOMAINS = listOf(
        "pan.vendor.example",
        "vendor.example"
    )

    /**
     * Host names of third-party sign-in and challenge pages, kept separate from the app's own
     * hosts.
     */
    val OAUTH_DOMAINS = listOf(
        "graph.qq.com",
        "oauth.qq.com",
        "qq.com",
        "tencent.com",
        "open.qq.com",
        "connect.qq.com",
        "graph.qq.com",
        "login.microsoftonline.com",
        "login.microsoft.com",
        "login.windows.net",
        "microsoftonline.com",
        "microsoft.com",
        "office.com",
        "azure.com",
        "azurewebsites.net",
        "graph.facebook.com",
        "open.weixin.qq.com",
        "api.weibo.com",
        "api.github.com",
        "accounts.google.com",
        "oauth.googleapis.com",
        "challenges.cloudflare.com",
        "cloudflare.com"
    )

    /**
     * Fragments of query parameters and a callback URL prefix; one entry begins with the
     * CUSTOM_SCHEME value.
     */
    val OAUTH_CALLBACK_KEYWORDS = listOf(
        "code=",
        "access_token",
        "id_token",
        "oauth_callback",
        "callback",
        "vendorpan://oauth",
        "state=",
        "oauth=1"
    )

    const val CUSTOM_SCHEME = "vendorpan"
    const val WEB_URL = "https://pan.vendor.example"
    const val UPDATE_URL = "https://www.vendor.example/panupdate/version.json"
    const val DOWNLOAD_CHANNEL_ID = "download_channel"
    /**
     * Fixed integer IDs that distinguish this app's notification and its activity-result and
     * permission requests.
     */
    const val DOWNLOAD_NOTIFICATION_ID = 1001
    const val FILE_PICKER_REQUEST_CODE = 100
    const val PERMISSION_REQUEST_CODE = 101
    const val DOWNLOAD_FOLDER = "VendorCloudStorage"
}
