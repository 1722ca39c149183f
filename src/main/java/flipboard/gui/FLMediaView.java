/*
 * Extends ImageView in three ways. A stored original image size sets the height from the aspect
 * ratio in onMeasure. A download progress value is drawn as a thin white bar along the bottom
 * edge. Animated drawables can be started and stopped. clear resets the image, the pending request
 * and the progress together, and unbindView stops any animation before clearing.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The app's image view: shows a loaded image, keeps its space from the image's original size and shows download progress. */
public class FLMediaView extends ImageView {
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect visibleRect = new Rect();
    /**
     * Kept within 0..1. A value of 1 means complete and hides the progress bar, which is why clear
     * resets it to 1.
     */
    private float downloadProgress = 1f;
    private int originalWidth;
    private int originalHeight;
    private Object onDemandRequest;

    public FLMediaView(Context context) {
        this(context, null);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.WHITE);
    }

    public ImageView getOrCreateImageView() {
        return this;
    }

    public void setImageSize(int width, int height) {
        // Layout is requested only when the size actually changes, so repeated calls with the same
        // size cost nothing.
        if (width != originalWidth || height != originalHeight) {
            originalWidth = width;
            originalHeight = height;
            requestLayout();
        }
    }

    public void setOriginalSize(int width, int height) {
        setImageSize(width, height);
    }

    public void setDownloadProgress(float progress) {
        // For example, 1.4 becomes 1 and -0.2 becomes 0.
        downloadProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setOnDemandImageUrl(Object request) {
        onDemandRequest = request;
    }

    public boolean isVisibleToUser() {
        // getGlobalVisibleRect returns false when the view is entirely clipped off screen. Reusing
        // the one rect avoids an allocation on each call.
        return isShown() && getGlobalVisibleRect(visibleRect);
    }

    public boolean isImageMissing() {
        return getDrawable() == null;
    }

    public void setActive(boolean active) {
        Drawable drawable = getDrawable();
        // Static drawables are ignored; only drawables that implement Animatable react to this
        // call.
        if (drawable instanceof Animatable) {
            if (active) {
                ((Animatable) drawable).start();
            } else {
                ((Animatable) drawable).stop();
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setBitmap(int resId) {
        setImageResource(resId);
    }

    public void setDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void clear() {
        setImageDrawable(null);
        onDemandRequest = null;
        downloadProgress = 1f;
    }

    public void clearImage() {
        clear();
    }

    public void unbindView() {
        setActive(false);
        clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // The aspect ratio applies only when the width is exact and the height is not. An exact
        // height from the parent always wins, and an unknown original size keeps the normal
        // ImageView measurement.
        if (originalWidth > 0 && originalHeight > 0 && heightMode != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth();
            // Computed in long so that width times height cannot overflow an int. For example,
            // width 1080 with an original size of 1600x900 gives 1080*900/1600 = 607.
            int height = (int) ((long) width * originalHeight / originalWidth);
            if (heightMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST, the aspect height is capped at the parent's limit and never
                // exceeds it.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (downloadProgress < 1f) {
            // The bar is three dp tall; density converts this to pixels, giving 9 px at density 3.
            // Its width is the view width times the progress, so 0.5 covers half the view.
            float barHeight = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(0, getHeight() - barHeight, getWidth() * downloadProgress, getHeight(), progressPaint);
        }
    }
}
