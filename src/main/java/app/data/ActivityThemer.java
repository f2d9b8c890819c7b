/*
 * Colours an activity's status bar with the active theme's action bar background; a malformed
 * colour gives white, and the app context must be the ApplicationContext holding the theme.
 */
package app.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;

import app.common.util.ColorUtils;

/**
 * Applies the active theme's colours to an activity's window.
 */
public class ActivityThemer {
    public static void applyTheme(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.getWindow().setStatusBarColor(ColorUtils.parseColor(appContext.theme.getActiveTheme().ActionBarBgColor));
    }
}
