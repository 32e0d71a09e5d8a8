/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, and can first cap the space it
 * has at a fraction of a chosen ancestor's size. The constructor reads the settings once from XML
 * attributes into final fields. onMeasure works on the content area (the measure spec sizes minus
 * padding): it shrinks that area to the ancestor cap when one is set, then turns the drawable's
 * proportions into EXACTLY specs for the dimensions being adjusted. When there is no drawable, or
 * it reports no usable intrinsic size, measuring is left to ImageView.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that controls the aspect ratio of its {@link android.graphics.drawable.Drawable}.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the adjust attribute; adjustHeight is bit 2, so adjust=3 sets both, 1 sets width
     * only and 2 sets height only.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor is searched for.
     */
    private final int relativeViewId;
    /**
     * Fractions of the ancestor's size, defaulting to 1.0; when both stay 1.0 the cap is skipped
     * even if an ancestor ID is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int adjust = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjust & 1) == 1;
        adjustHeight = (adjust & 2) == 2;
        relativeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeView, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Must come after the last attribute read, since the TypedArray is returned to a shared
        // pool.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int extraWidth = getPaddingLeft() + getPaddingRight();
        int extraHeight = getPaddingTop() + getPaddingBottom();
        // In UNSPECIFIED mode the spec size may be 0, which makes the content size negative here.
        double width = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

        // Constrain size as requested
        if (relativeViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            ViewParent parent = this.getParent();
            // Walks up the ancestors and stops at the first one whose ID matches, whether or not
            // it has layout params, or at the first parent that is no View (the window's root).
            while (parent instanceof View) {
                View relativeToView = (View) parent;
                if (relativeToView != null && relativeToView.getId() == relativeViewId) {
                    ViewGroup.LayoutParams layout = relativeToView.getLayoutParams();
                    if (layout != null) {
                        // A fixed positive layout size wins; match_parent, wrap_content or 0 fall
                        // back to the measured size, which may come from an earlier layout pass.
                        int layoutWidth = layout.width > 0 ? layout.width : relativeToView.getMeasuredWidth();
                        int layoutHeight = layout.height > 0 ? layout.height : relativeToView.getMeasuredHeight();
                        // Example: layout width 400, widthRatio 0.5, 20 px horizontal padding
                        // gives maxWidth 180, so an available width of 300 becomes 180.
                        double maxWidth = (layoutWidth * widthRatio) - extraWidth;
                        double maxHeight = (layoutHeight * heightRatio) - extraHeight;
                        // The cap only ever shrinks the size, and a cap of zero or less is
                        // ignored.
                        width = maxWidth > 0 && width > maxWidth
                                ? maxWidth : width;
                        height = maxHeight > 0 && height > maxHeight
                                ? maxHeight : height;
                    }
                    break;
                }
                parent = relativeToView.getParent();
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Match the aspect ratio specified by the drawable, but scaled to as large as possible
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                if (dw > 0 && dh > 0) {
                    // The smaller scale keeps the drawable inside both limits; a 100x50 drawable
                    // in 300x100 gives min(3, 2) = 2, so 200x100 plus padding.
                    double scaleFactor = Math.min(
                            Math.abs(width / dw),
                            Math.abs(height / dh));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (dw * scaleFactor + 0.5) + extraWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dh * scaleFactor + 0.5) + extraHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size, which report -1, fall through to
                    // ImageView's own measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double dw = d.getIntrinsicWidth();

                if (dw > 0) {
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicHeight() * width / dw + 0.5) + extraHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double dh = d.getIntrinsicHeight();

                if (dh > 0) {
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * height / dh + 0.5) + extraWidth, MeasureSpec.EXACTLY),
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
