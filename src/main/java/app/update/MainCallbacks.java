package app.update;

import N.q0_2;
import N.u0;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.evralin.pan.MainActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MainCallbacks implements N.o_2, c.b_2 {
    public final int kind;
    public final MainActivity activity;

    public MainCallbacks(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    // Kind 1 receives several picked files, kind 2 a single picked file, any other kind permission results
    @Override // c.b_2
    public void a(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 1: {
                List list = (List) obj;
                int init = MainActivity.INIT;
                d1.g_2.b(list);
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
                mainActivity.filePathCallback = null;
                mainActivity.onFilesSelected(list);
                return;
            }
            case 2: {
                Uri uri = (Uri) obj;
                int init = MainActivity.INIT;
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
                if (uri != null) {
                    mainActivity.onFilesSelected(A1.l_2.U(uri));
                }
                return;
            }
            default: {
                Map map = (Map) obj;
                int init = MainActivity.INIT;
                Collection values = map.values();
                if (!values.isEmpty()) {
                    Iterator it = values.iterator();
                    // Show the toast as soon as one permission was not granted
                    do {
                        if (!it.hasNext()) {
                            return;
                        }
                    } while ((Boolean) it.next());
                    Toast.makeText(mainActivity, app.sidebar3.R.string.permission_denied, 0).show();
                }
                return;
            }
        }
    }

    @Override // N.o_2
    public u0 k(View view, u0 u0Var) {
        int init = MainActivity.INIT;
        MainActivity mainActivity = this.activity;
        d1.g_2.e(mainActivity, "this$0");
        q0_2 q0_2Var = u0Var.a;
        int top = q0_2Var.f(1).b;
        mainActivity.getBinding().headerView.setPadding(0, top, 0, 0);
        float bottom = mainActivity.navBarBottom = q0_2Var.f(2).d;
        mainActivity.navBarRight = q0_2Var.f(2).c;
        float dimension = mainActivity.getResources().getDimension(2131099731);
        mainActivity.getResources().getDimension(2131099730);
        ViewGroup.LayoutParams layoutParams = mainActivity.getBinding().dock.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (layoutParams2 != null) {
            layoutParams2.bottomMargin = (int) (dimension + bottom);
            mainActivity.getBinding().dock.setLayoutParams(layoutParams2);
        }
        mainActivity.updateDock(false);
        return u0Var;
    }
}
