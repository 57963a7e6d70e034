/*
 * Base activity whose lifecycle drives subclasses through abstract hooks: onCreate builds the
 * content with setContentLayout, onPostCreate applies the toolbar colours through setThemeColors,
 * and onResume refreshes ads when showAd allows it. createOptionsMenu and onOptionsItemSelected
 * share one rule: a navigation item's id is its index in getActivityClasses, so both calls must
 * see the same array in the same order.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets up the content, the title, the theme colours and the menu
 * items that open the other screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /** Group of the menu items that open the other screens. */
    private static final int NAVIGATION_GROUP = 1000;

    /**
     * Stand-in for the ad network: this app's ad type is "none", so no ad is ever shown.
     */
    public static class AdHelper {

        /**
         * Show an ad of the given type.
         *
         * @return whether an ad was shown; never, as there is no ad network.
         */
        public boolean show(Activity activity, String adType) {
            // Always false, so callers always go on as if no ad appeared.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is set up before the subclass installs its
        // content.
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // A zero id means the theme gives no toolbar_theme attribute, and setThemeColors is then
        // not called.
        if (themeResource != 0) {
            // The background comes from this activity's colorPrimary and the tint from the primary
            // colour among the toolbar theme's colours.
            setThemeColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeResource)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showAd()) {
            refreshAds();
        }
    }

    /**
     * Show a string resource as the title in the action bar.
     */
    protected void setTitleResource(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Add one item per other screen of getActivityClasses(), titled with its label.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            // The current screen gets no item, but the other screens keep their own index as id.
            // For classes {A, B, C} shown on screen B, the items are A with id 0 and C with id 2.
            if (classes[i].equals(getClass().getName())) {
                continue;
            }
            try {
                CharSequence label = getPackageManager().getActivityInfo(new ComponentName(this, classes[i]), 0)
                        .loadLabel(getPackageManager());
                menu.add(NAVIGATION_GROUP, i, Menu.NONE, label);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "No screen " + classes[i], e);
            }
        }
        // Always true, so the menu is shown even when no item was added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            // The item id is used as an index again; for C above, id 2 starts
            // getActivityClasses()[2].
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refresh the screen's ads.
     */
    public void refreshAds() {
    }

    /**
     * Apply the toolbar theme's colours to the screen.
     */
    protected abstract void setThemeColors(int backgroundColor, int tintColor);

    /**
     * The class names of the app's screens.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean showAd();

    protected abstract void setContentLayout();
}
