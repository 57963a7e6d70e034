/*
 * Looks up the app's label resource from the application info and turns a string resource id into
 * its text.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.Context;

/**
 * The app's name, for messages.
 */
public final class AppName {

    private AppName() {
    }

    /**
     * The string resource id of the app's label.
     */
    public static int resolveId(Context context) {
        // labelRes is 0 when the manifest label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String get(Context context, int resId) {
        return context.getString(resId);
    }
}
