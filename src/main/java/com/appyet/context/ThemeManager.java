/*
 * Keeps the app's theme state in two places. Dark mode is read through to Settings on every call,
 * so it follows setting changes without a refresh. The action bar colour lives in one Theme object
 * that getActiveTheme hands out, so a colour set through it reaches every later styleSnackbar
 * call.
 */
package com.appyet.context;

import android.graphics.Color;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.common.util.ColorUtils;

/**
 * The active theme: light or dark (from the settings) and the action bar colour.
 */
public class ThemeManager {
    public static class Theme {
        public String ActionBarBgColor;
    }

    public final Settings settings;
    public final Theme activeTheme = new Theme();

    public ThemeManager(Settings settings) {
        this.settings = settings;
        // The action bar colour starts as this fixed value; callers holding the Theme from
        // getActiveTheme may replace it, and styleSnackbar reads it afresh each time.
        activeTheme.ActionBarBgColor = "#C8102E";
    }

    public boolean isDarkTheme() {
        return settings.isDarkTheme();
    }

    public Theme getActiveTheme() {
        return activeTheme;
    }

    /**
     * Gives the snackbar the theme's colours: the bar in the action bar colour, text in its contrast colour.
     */
    public void styleSnackbar(Snackbar snackbar) {
        int background = ColorUtils.parseColor(activeTheme.ActionBarBgColor);
        int text = ColorUtils.getContrastColor(activeTheme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (textView != null) textView.setTextColor(text);
        // The action colour is picked from the contrast colour: yellow when the bar text is white,
        // blue for any other contrast colour, so the action stands apart from the message text.
        snackbar.setActionTextColor(text == Color.WHITE ? Color.YELLOW : Color.BLUE);
    }
}
