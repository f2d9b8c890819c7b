package f.h.a.d;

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
 * Stand-in for the bottom-sheet menu view library (not served by any registry), under the name its
 * caller uses: a vertical list of a menu resource's items, less the excluded ids; a tapped row goes
 * to the listener. Each row has its menu item's id.
 */
public class d_2 extends LinearLayout {
    /** How the items are laid out; this stand-in knows the list. */
    public enum c_2 {
        LIST
    }

    /** Receives the tapped item. */
    public interface d_3 {
        boolean onMenuItemClick(MenuItem menuItem);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 mode, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) addView(row(title));
    }

    /**
     * Shows the visible items of menuRes whose ids are not in excludedIds.
     */
    public void g(int menuRes, List<Integer> excludedIds) {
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
