package org.welrivel.sdk;

import android.app.Application;

/**
 * Base class for the application that hosts the SDK; getApp gives the running instance.
 */
public class AbtoNotificationApplication extends Application {
    private static AbtoNotificationApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static AbtoNotificationApplication getApp() {
        return app;
    }
}
