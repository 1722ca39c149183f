/*
 * Shows one image scaled to fill the view's height and shifts it sideways for a parallax effect.
 * onMeasure sizes the inner ImageView to the drawable's intrinsic size and scales it about its
 * top-left corner. It then stores maxOffset, the translationX at which the right edge of the
 * scaled image meets the view's right edge. pan moves the image by deltas from the caller, and
 * startPanAnimation animates it to maxOffset; both keep panAtEnd up to date. setImage loads a
 * bitmap asynchronously and requests a layout so the scale and maxOffset are recomputed.
 */
package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import events.EditionChangedEvent;

import flipboard.model.Image;

import app.ads2.ImageManager;

import res.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/*
 * Parallax panning image view.
 */
public class PanningImageView extends MarginLayout {
    /**
     * Sole child, laid out at its unscaled size and moved only through scale and translationX.
     */
    ImageView imageView;

    /**
     * Negative when the scaled image is wider than the view and zero when both widths match;
     * recomputed on every measure pass.
     */
    float maxOffset;

    // Keeps track of whether we've panned to the end.
    boolean panAtEnd = false;

    // Url of the last loaded image.
    String imageUrl = "";

    /*
     * Duration of a full pan from the start to the end.
     */
    int panDuration;

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        imageView = new ImageView(context);
        // Pivot at the top-left corner so scaling grows the image right and down from the origin,
        // and translationX then counts directly from the left edge.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        addView(imageView);

        if (attrs != null) {
            // Reads the image, the pan duration (default 0) and the hardware-layer flag from XML;
            // recycle must come after all the reads.
            TypedArray styleables = getContext().obtainStyledAttributes(attrs, R.styleable.PanningImageView);
            Drawable bitmap = styleables.getDrawable(R.styleable.PanningImageView_image);
            int panDuration = styleables.getInt(R.styleable.PanningImageView_panDuration, 0);
            boolean useHardwareAccelerate = styleables.getBoolean(R.styleable.PanningImageView_hardwareAccelerated, false);
            styleables.recycle();
            applyDrawable(bitmap, panDuration);

            if (useHardwareAccelerate) {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    private void applyDrawable(Drawable drawable, int panDuration) {
        // The duration is stored even when no drawable is given.
        this.panDuration = panDuration;
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // Places the child at its unscaled measured size; the scale from onMeasure is applied at
        // draw time, so the layout bounds stay unscaled.
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Figure out the physical dimension of the drawable itself.
        Drawable drawable = imageView.getDrawable();

        int desiredWidth;
        int desiredHeight;

        // Takes the full size of both specs as this view's size, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        if (drawable == null) {
            // We don't have a drawable yet, so use our own dimensions.
            desiredWidth = getMeasuredWidth();
            desiredHeight = getMeasuredHeight();
        } else {
            desiredWidth = drawable.getIntrinsicWidth();
            desiredHeight = drawable.getIntrinsicHeight();
        }

        // EXACTLY at the intrinsic size, so the child's measured size equals the drawable's own
        // size.
        imageView.measure(
                MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY)
        );

        // Scale to fill the height and crop left/right.
        float scale = (float) getMeasuredHeight() / (float) imageView.getMeasuredHeight();
        // Example: a 720x600 view and an 800x400 drawable give scale 600 / 400 = 1.5, so the image
        // draws at 1200x600 and maxOffset becomes -(1200 - 720) = -480.
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);

        // Maximum offset to scroll from left to right.
        maxOffset = -((imageView.getMeasuredWidth() * scale) - getMeasuredWidth());
    }

    public void setImage(final Image image) {
        // Set image if available and the image is different from previous loaded image.
        if (image != null && !imageUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            // Skipped when the URL matches the last fully loaded one, ignoring case; imageUrl
            // changes only in onComplete, so a load that never completes leaves the old URL and a
            // later call tries again.
            ImageManager.with(getContext())
                    .load(image)
                    .maxSize()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EditionChangedEvent<Bitmap>() {
                @Override
                public void onNext(Bitmap bitmap) {
                    // observeOn delivers this on the main thread, where view calls must run.
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onComplete() {
                    imageUrl = image.getLargestAvailableUrl();
                    // Re-measures with the new bitmap's intrinsic size so scale and maxOffset
                    // match it.
                    requestLayout();
                }
            });
        }
    }

    /*
     * Implements parallax panning.
     */
    public void pan(int delta) {
        // A positive delta moves the image left toward maxOffset, and zero or negative moves it
        // right toward 0. Example with maxOffset -480 and translation -100: delta 50 gives -150,
        // delta 400 gives -500, which is clamped to -480 with panAtEnd set, and delta -150 gives
        // 50, which is clamped to 0.
        float currentTranslationX = imageView.getTranslationX();
        float newTranslationX = currentTranslationX - delta;

        // Scrolling from right to left, and we're not at the end.
        if (delta > 0 && currentTranslationX > maxOffset) {

            if (newTranslationX < maxOffset) {
                // Last pan left it short of the end.
                imageView.setTranslationX(maxOffset);
                panAtEnd = true;
            } else {
                imageView.setTranslationX(newTranslationX);
                panAtEnd = false;
            }

        } else if (delta > 0 && currentTranslationX <= maxOffset) {
            // We've hit the end!
            panAtEnd = true;
        } else if (delta <= 0 && currentTranslationX < 0) {
            // Moving right clears panAtEnd. If translation is already 0 or more, a non-positive
            // delta changes nothing.
            if (newTranslationX > 0) {
                imageView.setTranslationX(0);
            } else {
                imageView.setTranslationX(newTranslationX);
            }
            panAtEnd = false;
        }
    }

    /*
     * Starts panning in the languid fashion towards the end.
     */
    public void startPanAnimation() {

        // Does nothing if the image is already at the end or none is set.
        if (panAtEnd) {
            return;
        } else if (imageView.getDrawable() == null) {
            return;
        } else {
            // Posted, so translation and maxOffset are read when the runnable runs, not at call
            // time.
            post(new Runnable() {
                @Override
                public void run() {
                    float fromXDelta = imageView.getTranslationX();
                    float panDuration = PanningImageView.this.panDuration;
                    float maxOffset = PanningImageView.this.maxOffset;

                    // The duration scales with the distance left: with panDuration 10000,
                    // maxOffset -480 and a start of -120, (-480 - -120) / -480 = 0.75, giving 7500
                    // ms.
                    imageView.animate()
                            .translationX(PanningImageView.this.maxOffset)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration((long) (panDuration * (maxOffset - fromXDelta) / maxOffset))
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // onAnimationEnd also fires after a cancel, so panAtEnd is set
                                    // only if the animation actually reached maxOffset.
                                    if (imageView.getTranslationX() == PanningImageView.this.maxOffset) {
                                        panAtEnd = true;
                                    }
                                }
                            });
                }
            });
        }
    }

    public void cancelAnimation() {
        // Stops at the current translation; pan or a later startPanAnimation carries on from
        // there.
        imageView.animate().cancel();
    }

}
