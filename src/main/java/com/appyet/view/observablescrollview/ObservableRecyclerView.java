/*
 * Keeps a running scroll offset by summing every vertical delta, and records where each touch
 * gesture starts. ACTION_DOWN records the offset and arms firstScroll, so the gesture's first
 * onScrollChanged reports true. ACTION_UP or ACTION_CANCEL compares the offset with the recorded
 * start to choose a ScrollState. Without callbacks only the offset is kept.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scroll position and, when a touch gesture ends, which way the
 * content moved during it.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Sum of every dy since the view was created, so it is a relative offset rather than a value
     * read back from the layout.
     */
    private int scrollY;
    private int gestureStartY;
    private boolean dragging;
    /**
     * True from ACTION_DOWN until the first scroll of that gesture has been reported.
     */
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared after reporting, so only the gesture's first scroll carries true.
            firstScroll = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    firstScroll = true;
                    gestureStartY = scrollY;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Example: a gesture that starts at offset 300 and ends at 420 gives UP (the
                    // content moved towards the end). Ending at 180 gives DOWN, and ending at 300
                    // gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > gestureStartY ? ScrollState.UP
                            : scrollY < gestureStartY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
                default:
                    break;
            }
        }
        // The event always reaches RecyclerView, so scrolling works whatever the callbacks do.
        return super.onTouchEvent(ev);
    }
}
