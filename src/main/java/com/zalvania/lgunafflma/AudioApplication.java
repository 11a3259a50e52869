/*
 * Stores the application context in a static field when the process starts, for code such as
 * AudioCacheMap.getDirectory that is called without one.
 */
package com.zalvania.lgunafflma;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the helpers that are called without one.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    static Context getContext() {
        return context;
    }
}
