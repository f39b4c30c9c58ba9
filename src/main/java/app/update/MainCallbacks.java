/*
 * Receives activity results and window insets for MainActivity, and the constructor kind decides
 * which result type is expected. Picker results answer the pending file callback that the chrome
 * client stored: an empty array on cancel, the picked URIs otherwise. The callback is then
 * cleared, so a chooser is answered at most once, and chosen files are also handed to the
 * activity. Permission results show a toast only when something was denied. Insets pad the header
 * below the status bar and lift the dock above the navigation bar.
 */
package app.update;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import cn.evralin.pan.MainActivity;
import cn.evralin.pan.R;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MainCallbacks implements OnApplyWindowInsetsListener, ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainCallbacks(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    // Kind 1 receives several picked files, kind 2 a single picked file, any other kind permission results
    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 1: {
                List list = (List) obj;
                // A null list throws here, before the callback is answered.
                Intrinsics.checkNotNull(list);
                if (list.isEmpty()) {
                    ValueCallback valueCallback = mainActivity.filePathCallback;
                    if (valueCallback != null) {
                        valueCallback.onReceiveValue(new Uri[0]);
                    }
                } else {
                    ValueCallback valueCallback2 = mainActivity.filePathCallback;
                    if (valueCallback2 != null) {
                        valueCallback2.onReceiveValue(list.toArray(new Uri[0]));
                    }
                }
                // The callback is cleared on both branches, so a later chooser cannot reuse an
                // answered one.
                mainActivity.filePathCallback = null;
                // The activity is notified even when the list is empty.
                mainActivity.onFilesSelected(list);
                return;
            }
            case 2: {
                Uri uri = (Uri) obj;
                if (uri == null) {
                    ValueCallback valueCallback3 = mainActivity.filePathCallback;
                    if (valueCallback3 != null) {
                        valueCallback3.onReceiveValue(new Uri[0]);
                    }
                } else {
                    ValueCallback valueCallback4 = mainActivity.filePathCallback;
                    if (valueCallback4 != null) {
                        valueCallback4.onReceiveValue(new Uri[]{uri});
                    }
                }
                mainActivity.filePathCallback = null;
                // A cancelled single pick, unlike the multi-file path, does not notify the
                // activity.
                if (uri != null) {
                    mainActivity.onFilesSelected(CollectionsKt.listOf(uri));
                }
                return;
            }
            default: {
                Map map = (Map) obj;
                Collection values = map.values();
                // An empty result map shows no toast.
                if (!values.isEmpty()) {
                    Iterator it = values.iterator();
                    // Show the toast as soon as one permission was not granted
                    do {
                        if (!it.hasNext()) {
                            return;
                        }
                    } while ((Boolean) it.next());
                    Toast.makeText(mainActivity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        // Pads the header by the status-bar height so its content starts below the bar.
        int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        mainActivity.getBinding().headerView.setPadding(0, top, 0, 0);
        // The bottom and right navigation insets are stored on the activity. A 48 px bottom inset
        // with a 16 px margin puts the dock 64 px above the bottom.
        float bottom = mainActivity.navBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        mainActivity.navBarRight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).right;
        float dimension = mainActivity.getResources().getDimension(R.dimen.dock_margin_bottom);
        mainActivity.getResources().getDimension(R.dimen.dock_height);
        ViewGroup.LayoutParams layoutParams = mainActivity.getBinding().dock.getLayoutParams();
        // Margins change only when the dock sits in a FrameLayout, and other parent layouts are
        // left alone.
        FrameLayout.LayoutParams layoutParams2 = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (layoutParams2 != null) {
            layoutParams2.bottomMargin = (int) (dimension + bottom);
            mainActivity.getBinding().dock.setLayoutParams(layoutParams2);
        }
        mainActivity.updateDock(false);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
