/*
 * Sizes an ImageView so its drawable keeps its aspect ratio while one or both sides are fitted to
 * the space the parent offers. The constructor reads the adjust bit flags, an optional ancestor id
 * and two ratios from the view's XML attributes into final fields. onMeasure first works out the
 * space available inside the padding, and may cap it by a fraction of the named ancestor's size.
 * It then hands super.onMeasure exact specs derived from the drawable's intrinsic size, or the
 * original specs when there is nothing to scale.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which scales its image to adjust for width and height while making sure the aspect ratio remains the
 * same.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * Bit flags for the adjust attribute; a value of 3 sets both, so width and height are fitted
   * together.
   */
  static final int ADJUST_WIDTH = 1;
  static final int ADJUST_HEIGHT = 2;

  private final boolean adjustWidth;
  private final boolean adjustHeight;
  private final int relativeToId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth = (adjust & ADJUST_WIDTH) == ADJUST_WIDTH;
    adjustHeight = (adjust & ADJUST_HEIGHT) == ADJUST_HEIGHT;
    // -1 means no ancestor is named, which skips the ancestor cap in onMeasure.
    relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
    int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

    int paddings = getPaddingLeft() + getPaddingRight();
    int paddingsh = getPaddingTop() + getPaddingBottom();
    // The available content size excludes padding; the padding is added back when the exact specs
    // are built.
    double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - paddings;
    double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingsh;
    // The cap applies only when an ancestor id is set and at least one ratio is not 1.
    if (relativeToId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
      // Walk up the hierarchy to the ancestor whose size limits this view
      ViewParent parent = getParent();
      View viewFound = null;
      while (parent != null) {
        if (parent instanceof View) {
          View view = (View) parent;
          if (view.getId() == relativeToId) {
            viewFound = view;
            break;
          }
        }
        parent=parent.getParent();
      }
      if (viewFound != null) {
        ViewGroup.LayoutParams layoutParams = viewFound.getLayoutParams();
        if (layoutParams != null) {
          double compareWidth = -1;
          // A positive layout width is a fixed pixel size; MATCH_PARENT, WRAP_CONTENT or 0 fall
          // back to the ancestor's last measured width, which is 0 before its first measure and so
          // gives a negative limit that is ignored.
          if (layoutParams.width > 0) {
            compareWidth = layoutParams.width * widthRatio - paddings;
          } else {
            compareWidth = viewFound.getMeasuredWidth() * widthRatio - paddings;
          }
          double compareHeight = -1;
          if (layoutParams.height > 0) {
            compareHeight = layoutParams.height * heightRatio - paddingsh;
          } else {
            compareHeight = viewFound.getMeasuredHeight() * heightRatio - paddingsh;
          }
          // The cap can only shrink the available size. For example, an ancestor 400 wide with
          // widthRatio 0.5 and 20 padding gives 180, which replaces an available 300.
          if (compareWidth > 0 && finalWidth > compareWidth) {
            finalWidth = compareWidth;
          }
          if (compareHeight > 0 && finalHeight > compareHeight) {
            finalHeight = compareHeight;
          }
        }
      }
    }
    Drawable d  = this.getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        double drawableWidth = (double) d.getIntrinsicWidth();
        double drawableHeight = (double) d.getIntrinsicHeight();
        if (drawableWidth > 0 && drawableHeight > 0) {
          // Uses the smaller scale factor so the image fits both sides. For example, 300x200
          // available with a 100x50 drawable gives factors 3 and 4, so ratio 3 yields 300x150.
          double factorWidth = Math.abs(finalWidth / drawableWidth);
          double factorHeight = Math.abs(finalHeight / drawableHeight);
          double ratio = Math.min(factorWidth, factorHeight);
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int finalDrawableWidth = (int) ((ratio * drawableWidth) + 0.5);
          int finalDrawableHeight = (int) ((ratio * drawableHeight) + 0.5);
          super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalDrawableWidth + paddings, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(finalDrawableHeight + paddingsh, MeasureSpec.EXACTLY));
        } else {
          // A drawable with no intrinsic size, such as a color, reports -1, so it is measured
          // normally.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        double drawableWidth = (double) d.getIntrinsicWidth();
        if (drawableWidth > 0) {
          double drawableHeight = (double) d.getIntrinsicHeight();
          // Height follows the available width. For example, width 300 with a 100x50 drawable
          // gives height 150, while the width spec passes through unchanged.
          int finalDrawableHeight = (int) ((finalWidth * drawableHeight / drawableWidth) + 0.5);
          super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                      finalDrawableHeight + paddingsh, MeasureSpec.EXACTLY));

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double drawableHeight = (double) d.getIntrinsicHeight();
        if (drawableHeight > 0) {
          double drawableWidth = (double) d.getIntrinsicWidth();
          // The mirror of the width case: the available height sets the width. For example, height
          // 150 with a 100x50 drawable gives width 300.
          int finalDrawableWidth = (int) ((finalHeight * drawableWidth / drawableHeight) + 0.5);
          super.onMeasure(
                MeasureSpec.makeMeasureSpec(finalDrawableWidth + paddings, MeasureSpec.EXACTLY),
                heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
