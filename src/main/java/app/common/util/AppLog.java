/*
 * Sends errors and debug traces to android.util.Log under one fixed tag; an exception without a
 * message is logged as the text "null" along with its stack trace.
 */
package app.common.util;

import android.util.Log;

/**
 * The app's log: errors that the screens catch and debug traces.
 */
public class AppLog {
    public static final String TAG = "NewsReader";

    public static void logError(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
