/*
 * Recolours a menu item's icon from a colour resource; an item without an icon is left alone.
 */
package app.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {
    /**
     * Tints the item's icon with the colour resource.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) return;
        // mutate keeps the tint from reaching other places that share this drawable's state.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
