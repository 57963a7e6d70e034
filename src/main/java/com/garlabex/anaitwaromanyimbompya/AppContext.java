/*
 * Keeps the application context in a static field when the process starts, so code that is given
 * no context can still reach it through get.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds its context for the classes that are given none.
 */
public class AppContext extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, set when the app starts.
     */
    static Context get() {
        // Null until onCreate has run.
        return context;
    }
}
