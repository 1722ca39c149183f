/*
 * Shows one image full screen over a chosen background, animating it out of the rectangle it
 * occupied on the calling screen. createIntent packs the image url, source url, rectangle and
 * color as extras. onCreate unpacks them, builds a frame that holds the image and, on first
 * creation, schedules the grow animation for the first draw. A tap closes the screen without a
 * transition, and a long press saves the image, using the source url or falling back to the image
 * url.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ads2.ImageManager;
import app.ads2.ImageSaver;

import flipboard.model.FeedItem;
import flipboard.model.Image;

/**
 * Shows an image of a flipmag page on its own, growing out of the spot it held on the page.
 */
public class ImagePopupActivity extends FlipboardActivity {
    private static final String EXTRA_IMAGE_URL = "extra_image_url";
    private static final String EXTRA_SOURCE_URL = "extra_source_url";
    private static final String EXTRA_VIEWPORT_RECT = "extra_viewport_rect";
    private static final String EXTRA_BACKGROUND_COLOR = "extra_background_color";

    private String imageUrl;
    private String sourceUrl;

    /**
     * viewportRect must be in screen coordinates, because growFrom subtracts the image view's
     * on-screen position from it.
     */
    public static Intent createIntent(Context context, String imageUrl, String sourceUrl, Rect viewportRect, int backgroundColor) {
        Intent intent = new Intent(context, ImagePopupActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        intent.putExtra(EXTRA_SOURCE_URL, sourceUrl);
        intent.putExtra(EXTRA_VIEWPORT_RECT, viewportRect);
        intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL);
        // With no image url there is nothing to show, so the activity closes at once.
        if (imageUrl == null) {
            finish();
            return;
        }
        sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL);
        final Rect viewportRect = intent.getParcelableExtra(EXTRA_VIEWPORT_RECT);

        FrameLayout container = new FrameLayout(this);
        // Opaque black when the caller gave no color.
        container.setBackgroundColor(intent.getIntExtra(EXTRA_BACKGROUND_COLOR, 0xff000000));
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so it is not also treated as a tap that
                // closes the screen.
                saveImage();
                return true;
            }
        });
        setContentView(container);

        ImageManager.with(this).load(imageUrl).into(imageView);

        // The grow animation runs only on first creation. After the activity is recreated, the
        // image simply fills the screen.
        if (viewportRect != null && savedInstanceState == null) {
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed at once so the animation starts only one time. Returning true lets
                    // this frame draw.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    growFrom(imageView, viewportRect);
                    return true;
                }
            });
        }
    }

    // Starts the image at the page's spot for it and animates it to fill the screen.
    private void growFrom(View imageView, Rect viewportRect) {
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // A view that has not been laid out yet has no size to scale against, so it is shown
        // without animation.
        if (width == 0 || height == 0) {
            return;
        }
        // With the pivot at the top-left corner, scaling shrinks toward that corner, and the
        // translation then moves the corner onto the rectangle's corner. Example: a 1080x1920 view
        // at (0, 0) and a 540x960 rect at (100, 200) start at scale 0.5 with translation (100,
        // 200), then animate over 250 ms to scale 1 and no translation.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        imageView.setScaleX(viewportRect.width() / (float) width);
        imageView.setScaleY(viewportRect.height() / (float) height);
        imageView.setTranslationX(viewportRect.left - location[0]);
        imageView.setTranslationY(viewportRect.top - location[1]);
        imageView.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(250).start();
    }

    private void saveImage() {
        // The saver takes a feed item, so the url is wrapped in one that is built only for this
        // call.
        FeedItem item = new FeedItem("synthetic-client-unknown-item-type");
        item.setImage(new Image(null, null, null, imageUrl, null, null, 0, 0, null, null, null, true));
        // The source url falls back to the image url.
        item.setSourceURL(sourceUrl != null ? sourceUrl : imageUrl);
        ImageSaver.INSTANCE.requestStoragePermissionAndSave(this, item, null);
    }

    @Override
    public void finish() {
        super.finish();
        // Always closes without an animation, whatever useDefaultTransition says.
        overridePendingTransition(0, 0);
    }

    /**
     * Feeds the inherited name chain, so the page, usage and navigation names all become
     * image_popup unless a getter above it is overridden.
     */
    @Override
    public String getUsageTag() {
        return "image_popup";
    }
}
