/*
 * Reads colours and resource ids from theme attributes through TypedArray and TypedValue.
 * getThemeColors returns a two-element array, which getPrimaryColor and getSecondaryColor then
 * index.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colour lookups in themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute of the context names.
     */
    public static int getAttrColor(Context context, int attr) {
        // Resolved against the context's current theme; an attribute that is not set gives colour
        // 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // recycle in finally returns the array to its pool even when reading throws.
            array.recycle();
        }
    }

    /**
     * The resource id a theme attribute of the context names, or 0 for none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows attribute references through to the final resource; an attribute the theme
        // does not define gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary and secondary text colours of a theme.
     */
    public static int[] getThemeColors(Context context, int themeRes) {
        // Reads from the style themeRes, not the context's current theme. Index 0 is the primary
        // colour and 1 the secondary, each 0 when missing.
        TypedArray array = context.obtainStyledAttributes(themeRes,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new int[]{array.getColor(0, 0), array.getColor(1, 0)};
        } finally {
            array.recycle();
        }
    }

    public static int getPrimaryColor(int[] colors) {
        return colors[0];
    }

    /**
     * The secondary colour, or the given one when the theme has none.
     */
    public static int getSecondaryColor(int[] colors, int fallback) {
        // 0 counts as none, so a theme whose secondary colour is fully transparent black also gets
        // the fallback.
        return (colors[1] != 0) ? colors[1] : fallback;
    }
}
