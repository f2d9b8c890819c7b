/*
 * Adds nothing to BottomSheetBehavior. CoordinatorLayout calls the two-argument constructor when a
 * layout names this behaviour, and the no-argument one is for code.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of MainActivity's bottom sheet frame (named in the layout).
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx() {
        super();
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
