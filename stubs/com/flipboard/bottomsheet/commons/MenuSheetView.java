package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

/**
 * Stand-in for the bottom-sheet library's MenuSheetView (not served by any registry), in the form
 * its caller uses (a dark flag and excluded ids): a vertical list of a menu resource's items, less
 * the excluded ids; a tapped row goes to the listener. Each row has its menu item's id.
 */
public class MenuSheetView extends LinearLayout {
    /** How the items are laid out; this stand-in knows the list. */
    public enum MenuType {
        /**
         * Only LIST exists in this stub, and the constructor ignores menuType and always stacks
         * rows vertically; the library's MenuSheetView also has GRID, which lays items out in a
         * grid.
         */
        LIST
    }

    /** Receives the tapped item. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) addView(row(title));
    }

    /**
     * Shows the visible items of menuRes whose ids are not in excludedIds.
     */
    public void inflateMenu(int menuRes, List<Integer> excludedIds) {
        Menu menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || excludedIds.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle());
            row.setId(item.getItemId());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(16);
        row.setTextColor(dark ? 0xFFFAFAFA : 0xFF212121);
        row.setText(text);
        return row;
    }
}
