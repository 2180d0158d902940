package com.rennono.BoarSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio inside the space its parent offers.
 * Optionally, that space is first capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final int parentId; // Id of the ancestor whose size limits this view
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // adjust is a bit set: 0x01 adjusts width, 0x02 adjusts height, and both together fit
        // the drawable inside both limits. The default 0 disables both, so measuring stays plain
        // ImageView.
        adjustWidth = (0x01 == (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01));
        adjustHeight = (0x02 == (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02));
        // View.NO_ID means no ancestor cap. The ratios default to 1, and leaving both at 1 also
        // turns the cap off.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    /**
     * Scales the view to the drawable's aspect ratio within the available space.
     *
     * If a parent id and a ratio other than 1 are set, the available space is additionally
     * capped to that fraction of the ancestor's size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int extraWidth = getPaddingLeft() + getPaddingRight();
        final int extraHeight = getPaddingTop() + getPaddingBottom();

        // Adjust for padding
        double width = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;
        // The ancestor cap applies only with an ancestor id and at least one ratio other than 1.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Cap the available size to a fraction of the ancestor's size
            for (View parent = (View) this.getParent(); parent != null;
                    parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null) {
                // Only the nearest ancestor with a matching id counts. If none matches, the sizes
                // stay uncapped.
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed positive layout size wins over the measured size. Example:
                        // ancestor width 400, widthRatio 0.5, padding 10+10 gives maxWidth 180.
                        final double maxWidth = ((layoutParams.width > 0) ? layoutParams.width : parent.getMeasuredWidth())
                                * widthRatio - extraWidth;
                        final double maxHeight = ((layoutParams.height > 0) ? layoutParams.height : parent.getMeasuredHeight())
                                * heightRatio - extraHeight;
                        // A non-positive cap is ignored, and a cap can only shrink the space,
                        // never grow it.
                        if (maxWidth > 0 && width > maxWidth) {
                            width = maxWidth;
                        }
                        if (maxHeight > 0 && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double dWidth = d.getIntrinsicWidth();
                final double dHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1. They fall back to default
                // measuring.
                if (dWidth > 0 && dHeight > 0) {
                    // Example: space 300x200, drawable 100x50 gives scales 3 and 4. The minimum,
                    // 3, yields 300x150 plus padding. Adding 0.5 rounds to the nearest pixel.
                    final double scaleWidth = Math.abs(width / dWidth);
                    final double scaleHeight = Math.abs(height / dHeight);
                    // Use smaller scaling factor to avoid fitting to too big.
                    final double scaling = Math.min(scaleWidth, scaleHeight);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dWidth * scaling + 0.5) + extraWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dHeight * scaling + 0.5) + extraHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                final double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    final double dHeight = d.getIntrinsicHeight();
                    // Height follows width. Example: width 300, drawable 100x50 gives height 150
                    // plus padding. The incoming width spec passes through unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(width * dHeight / dWidth + 0.5) + extraHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                final double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    final double dWidth = d.getIntrinsicWidth();
                    // Mirror of the width case. Example: height 150, drawable 100x50 gives width
                    // 300 plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(height * dWidth / dHeight + 0.5) + extraWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
