/*
 * Asks the system connectivity service, through the app-wide context, whether an active network
 * exists and is connected; no active network counts as not connected.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether there is a network connection.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
