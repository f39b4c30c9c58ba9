package app.update;

import android.view.View;

/**
 * Shows the target view while the scrolled view can still scroll down, hides it otherwise.
 */
public final class ScrollVisibilityListener implements View.OnScrollChangeListener {
    public final View target;

    public ScrollVisibilityListener(View view) {
        this.target = view;
    }

    @Override
    public final void onScrollChange(View view, int n, int n2, int n3, int n4) {
        // canScrollVertically(1) is true while content remains below; 0 is VISIBLE, 8 is GONE.
        int n5 = view.canScrollVertically(1) ? 0 : 8;
        this.target.setVisibility(n5);
    }
}
