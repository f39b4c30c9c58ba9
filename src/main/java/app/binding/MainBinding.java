package app.binding;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evralin.pan.LiquidGlassTabBar;
import cn.evralin.pan.LiquidIndicatorView;
import cn.evralin.pan.R;

/**
 * Views of res/layout/activity_main.xml, looked up once.
 */
public final class MainBinding {
    public final FrameLayout root;
    public final ViewGroup headerView;
    public final FrameLayout paddedContainer;
    public final FrameLayout webContainer;
    public final WebView webView;
    public final View loadingView;
    public final View errorView;
    public final TextView errorRetry;
    public final FrameLayout aboutPage;
    public final View aboutLoadingView;
    public final TextView aboutVersion;
    public final View aboutCheckUpdate;
    public final ProgressBar aboutUpdateProgress;
    public final TextView aboutLatest;
    public final View aboutClearCache;
    public final View aboutWebsite;
    public final LinearLayout aboutProjects;
    public final LinearLayout cardContainer;
    public final LiquidGlassTabBar dock;
    public final LiquidIndicatorView liquidIndicator;
    public final ImageView tabHomeIcon;
    public final TextView tabHomeLabel;
    public final ImageView tabAboutIcon;
    public final TextView tabAboutLabel;

    public MainBinding(View view) {
        this.root = (FrameLayout) view;
        this.headerView = view.findViewById(R.id.headerView);
        this.paddedContainer = view.findViewById(R.id.paddedContainer);
        this.webContainer = view.findViewById(R.id.webContainer);
        this.webView = view.findViewById(R.id.webView);
        this.loadingView = view.findViewById(R.id.loadingView);
        this.errorView = view.findViewById(R.id.errorView);
        this.errorRetry = view.findViewById(R.id.errorRetry);
        this.aboutPage = view.findViewById(R.id.aboutPage);
        this.aboutLoadingView = view.findViewById(R.id.aboutLoadingView);
        this.aboutVersion = view.findViewById(R.id.aboutVersion);
        this.aboutCheckUpdate = view.findViewById(R.id.aboutCheckUpdate);
        this.aboutUpdateProgress = view.findViewById(R.id.aboutUpdateProgress);
        this.aboutLatest = view.findViewById(R.id.aboutLatest);
        this.aboutClearCache = view.findViewById(R.id.aboutClearCache);
        this.aboutWebsite = view.findViewById(R.id.aboutWebsite);
        this.aboutProjects = view.findViewById(R.id.aboutProjects);
        this.cardContainer = view.findViewById(R.id.cardContainer);
        this.dock = view.findViewById(R.id.dock);
        this.liquidIndicator = view.findViewById(R.id.liquidIndicator);
        this.tabHomeIcon = view.findViewById(R.id.tabHomeIcon);
        this.tabHomeLabel = view.findViewById(R.id.tabHomeLabel);
        this.tabAboutIcon = view.findViewById(R.id.tabAboutIcon);
        this.tabAboutLabel = view.findViewById(R.id.tabAboutLabel);
    }
}
