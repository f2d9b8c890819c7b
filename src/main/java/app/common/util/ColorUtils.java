/*
 * Turns colour strings into ints and picks black or white text to sit on a given background.
 */
package app.common.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Parses a colour such as "#C8102E"; an empty or malformed value gives white.
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception ex) {
            return Color.WHITE;
        }
    }

    /**
     * The text colour that reads on the given background: white on dark colours, black on light ones.
     */
    public static int getContrastColor(String background) {
        int color = parseColor(background);
        // Weighted brightness in 0..1: pure red #FF0000 gives 0.299, so white text; yellow #FFFF00
        // gives 0.886, so black; exactly 0.5 counts as dark, and a malformed background parses as
        // white and gets black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
