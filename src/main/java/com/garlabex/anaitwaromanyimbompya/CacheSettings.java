/*
 * Reads the cache switches from the app's default shared preferences each time they are asked for.
 * When unset, caching defaults to on and automatic download to off.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's download cache settings.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return preferences().getBoolean("cache_enabled", true);
    }

    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean("auto_download", false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.get());
    }
}
