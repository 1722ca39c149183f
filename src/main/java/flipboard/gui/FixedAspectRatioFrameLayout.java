/*
 * A FrameLayout that sizes itself so that width / height equals aspectRatio, after capping each
 * side at an optional maximum. It derives the missing side when one side is zero. When both sides
 * are known, it shrinks the side that would exceed the ratio. The final size is passed to
 * FrameLayout as exact specs, so children are measured against it.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.res3.StyleableIds;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * Width divided by height, with 1 meaning square. Assigning the field directly does not
     * request a layout, but setAspectRatio does.
     */
    public float aspectRatio = 1.0f;
    /**
     * -1 means no cap. A cap of 0 or more is applied in onMeasure.
     */
    private int maxHeight = -1;
    private int maxWidth = -1;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.FixedAspectRatioFrameLayout);
        // With base and pbase both 1, "50%" and "50%p" both give 0.5. A missing attribute gives 1.
        this.aspectRatio = typedArray.getFraction(StyleableIds.aspectRatio, 1, 1, 1f);
        this.maxHeight = typedArray.getDimensionPixelSize(StyleableIds.maxHeight, -1);
        this.maxWidth = typedArray.getDimensionPixelSize(StyleableIds.maxWidth, -1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The cap also applies when the mode is UNSPECIFIED, where the spec size carries no limit.
        // For example, maxWidth 300 with AT_MOST 500 measures as 300.
        if (this.maxWidth > -1 && (measuredWidth > this.maxWidth ||
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            measuredWidth = this.maxWidth;
        }
        if (this.maxHeight > -1 && (measuredHeight > this.maxHeight ||
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            measuredHeight = this.maxHeight;
        }

        // When both sides are 0 or less, the result stays 0 by 0.
        if (measuredWidth <= 0) {
            // adapt width to height
            if (measuredHeight > 0) {
                measuredWidth = (int) (measuredHeight * this.aspectRatio);
            }
        } else if (measuredHeight <= 0) {
            // adapt height to width
            measuredHeight = (int) (measuredWidth / this.aspectRatio);
        } else {
            // constraint-based. reduce the more constrained dimension by aspect ratio
            float constraintRatio = measuredWidth / (float) measuredHeight;
            // For example, 400 by 300 has a ratio of 1.33. With an aspectRatio of 16/9 (1.78), the
            // height becomes (int)(400 / 1.78) = 225. Equal ratios leave both sides unchanged.
            if (this.aspectRatio > constraintRatio) {
                // width is our more constrained dimension, reduce height
                measuredHeight = (int) (measuredWidth / this.aspectRatio);
            } else if (this.aspectRatio < constraintRatio) {
                // height is our more constrained dimension, reduce width
                measuredWidth = (int) (measuredHeight * this.aspectRatio);
            }
        }

        // EXACTLY makes FrameLayout adopt this size whatever its children want.
        int specWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        int specHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        super.onMeasure(specWidth, specHeight);
    }

    public void setAspectRatio(float aspectRatio) {
        // Only a different value triggers a new layout pass.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            this.requestLayout();
        }
    }
}
