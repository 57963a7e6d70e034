/*
 * Hides whatever ad container a screen passes in and never loads anything, and update does no
 * work, so screens can call both at any point of their lifecycle.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ads. This app's ad type is "none", so no ad is loaded
 * and the ad container stays hidden.
 */
public final class Ads {

    private Ads() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        // A null container is allowed and left alone; GONE also frees the space the container took
        // in its layout.
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to update: no ad is shown.
     */
    public static void update() {
    }
}
