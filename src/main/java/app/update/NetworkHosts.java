/*
 * Holds two fixed host lists: appHosts with the app's own domains, and oauthHosts with the domains
 * of sign-in and verification providers.
 */
package app.update;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class NetworkHosts {
    /**
     * Entries are bare domains with no scheme or path. asList wraps the array, so the list cannot
     * grow or shrink, and add or remove throws UnsupportedOperationException.
     */
    public static final List<String> appHosts;

    public static final List<String> oauthHosts;

    static {
        appHosts = ArraysKt.asList(new String[]{"pan.studio.example", "studio.example"});
        oauthHosts = ArraysKt.asList(new String[]{"graph.qq.com", "oauth.qq.com", "qq.com", "tencent.com", "open.qq.com", "connect.qq.com", "graph.qq.com", "login.microsoftonline.com", "login.microsoft.com", "login.windows.net", "microsoftonline.com", "microsoft.com", "office.com", "azure.com", "azurewebsites.net", "graph.facebook.com", "open.weixin.qq.com", "api.weibo.com", "api.github.com", "accounts.google.com", "oauth.googleapis.com", "challenges.cloudflare.com", "cloudflare.com"});
        ArraysKt.asList(new String[]{"code=", "access_token", "id_token", "oauth_callback", "callback", "studiopan://oauth", "state=", "oauth=1"});
    }

}
