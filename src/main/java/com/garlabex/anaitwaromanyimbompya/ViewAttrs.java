package com.garlabex.anaitwaromanyimbompya;

/**
 * Attribute sets of the app's own views.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {

        /** adjust, heightRatio, relativeTo, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
