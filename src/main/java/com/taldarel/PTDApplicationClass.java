package com.taldarel;

import android.app.Application;
import android.content.res.Resources;

/**
 * The app's Application. It keeps itself so that code without a Context (the message view
 * holders) can reach the app's resources.
 */
public class PTDApplicationClass extends Application {

    private static PTDApplicationClass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Resources getApplicationResources() {
        return instance.getResources();
    }
}
