package com.appyet.context;

import android.app.Application;

/**
 * The application: holds the app-wide stores, settings and managers that the screens reach through
 * getApplicationContext().
 */
public class ApplicationContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
