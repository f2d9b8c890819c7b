/*
 * setSwipeableChildren looks up the given ids under this layout and keeps the views.
 * canChildScrollUp, which SwipeRefreshLayout asks before it starts a pull, then checks only those
 * views. Until ids are set it falls back to the default single-child check.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only when none of the given children can scroll up, so
 * it works with several swipeable children (the list and the empty view).
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ids are resolved once, at call time, so the children must already be inflated. An id
     * that is not found leaves a null entry, which canChildScrollUp skips.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null) return super.canChildScrollUp();
        for (View view : swipeableChildren) {
            // Hidden views are ignored, so a gone list cannot block a pull while the empty view
            // shows. canScrollVertically(-1) is true when content lies above the current position.
            if (view != null && view.isShown() && view.canScrollVertically(-1)) return true;
        }
        // No shown child can scroll up, so the pull may start. This also holds when every stored
        // view is null.
        return false;
    }
}
