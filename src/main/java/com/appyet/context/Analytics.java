/*
 * Writes each screen view to the debug log; setScreen passes the enum constant's name to
 * logScreen.
 */
package com.appyet.context;

import app.common.util.AppLog;
import app.feed.model.FeedConstants.ScreenName;

/**
 * Stand-in for the analytics service: screen views are only logged.
 */
public class Analytics {
    public void logScreen(String screen) {
        AppLog.logDebug("screen: " + screen);
    }

    public void setScreen(ScreenName screen) {
        logScreen(screen.name());
    }
}
