/*
 * Checks how AspectRatioImageView sizes itself around a 100 by 50 drawable under AT_MOST measure
 * specs. First it scales to fit the box in the adjusted directions, then it also caps its width at
 * a fraction of a named ancestor.
 */
package com.garlabex.anaitwaromanyimbompya;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the view from attributes as inflation would; relativeTo is set only together with a
     * ratio and names the id row, which the second test gives the parent.
     */
    private AspectRatioImageView view(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeTo, "@id/row");
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    /**
     * With the 2:1 drawable, a 300 by 200 box gives width 300 and height 150, which fits.
     * Adjusting width alone turns width 200 into height 100, and adjusting height alone turns
     * height 40 into width 80.
     */
    @Test
    public void fitsTheImageToTheBoxKeepingItsRatio() {
        AspectRatioImageView both = view("width|height", null);
        measure(both, 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width", null);
        measure(width, 200, 500);
        assertEquals(100, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null);
        measure(height, 500, 40);
        assertEquals(80, height.getMeasuredWidth());
    }

    /**
     * The row is 400 wide, so ratio 0.5 caps the view at 200 although 300 is allowed; padding of
     * 10 on each side leaves 180 for the image, and half of that gives height 90.
     */
    @Test
    public void aNamedAncestorLimitsTheSizeByItsRatio() {
        FrameLayout row = new FrameLayout(context);
        row.setId(R.id.row);
        AspectRatioImageView view = view("width|height", "0.5");
        view.setPadding(10, 0, 10, 0);
        row.addView(view);
        row.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        measure(view, 300, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }
}
