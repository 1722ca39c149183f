/*
 * Builds a shareable article card. After inflation the child views are looked up by id. bindItem
 * then fills in the title, the host name and the image attribution, and either loads the article
 * image as a bitmap or switches to a plain fallback look. Both paths end in notifyComplete, which
 * sends this frame on readyEvents and then completes that stream, so listeners learn when the card
 * can be captured. onFinishInflate must run before bindItem, because bindItem uses every view
 * field without a null check.
 */
package flipboard.sharepackages;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.res3.ColorRes2;
import app.res3.IdRes;
import app.share.ShareImageFrame;
import app.ads2.ImageManager;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

import events.EditionChangedEvent;

public final class ArticlePackage extends ShareImageFrame {
    /**
     * Receives the loaded bitmap. showFallback also restyles it when there is no image or the load
     * fails.
     */
    protected FLMediaView mediaView;
    private ImageView imageView;
    private LinearLayout imageContainer;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private FLTextView attributionView;

    public ArticlePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override // app.share.ShareImageFrame
    public void bindItem(Section section, FeedItem feedItem, boolean showImage) {
        super.bindItem(section, feedItem, showImage);
        this.titleView.setText(feedItem.getTitle());
        String author = SectionCoverUtil.getHostName(feedItem);
        // When the item has no host name, the subtitle is hidden instead of showing empty text.
        if (author != null) {
            this.subtitleView.setText(author);
        } else {
            this.subtitleView.setVisibility(8);
        }
        // A false showImage only hides imageView. The image request below still runs, and
        // readiness still waits for it.
        if (!showImage) {
            this.imageView.setVisibility(8);
        }
        Image image = feedItem.getAvailableImage();
        // With no image, or when the item is not a flipmag item, the card skips the gradient, the
        // load and the attribution. showFallback signals readiness right away.
        if (image == null || !feedItem.isFlipmagItem()) {
            showFallback();
            return;
        }
        int bgColor = ContextCompat.getColor(getContext(), ColorRes2.shareGradient);
        this.imageContainer.setBackground(SectionCoverUtil.createGradientDrawable(bgColor, 8, 80));
        // Asks for a bitmap 500 px wide, with its height taken from the inherited aspectRatio. For
        // example, an aspectRatio of 2.0 gives 500 x 250, and 0.5 gives 500 x 1000.
        ImageManager.with(getContext()).load(image).asBitmap(500, (int) (500.0f / this.aspectRatio)).subscribe(new EditionChangedEvent<Bitmap>() {
            @Override
            public void onFailure(Throwable error) {
                ArticlePackage.this.showFallback();
            }

            @Override
            public void onResult(Bitmap response) {
                ArticlePackage.this.mediaView.setBitmap(response);
                // Measures with zero-size, mode-0 specs and then lays out at the measured size, so
                // the frame has real bounds before readiness is announced.
                ArticlePackage.this.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                ArticlePackage articlePackage = ArticlePackage.this;
                articlePackage.layout(0, 0, articlePackage.getMeasuredWidth(), ArticlePackage.this.getMeasuredHeight());
                ArticlePackage.this.notifyComplete();
            }
        });
        // This runs right after the request is made, without waiting for its result. If the load
        // later fails, showFallback clears this foreground again.
        this.mediaView.setForeground(ContextCompat.getDrawable(getContext(), ColorRes2.shareImageForeground));
        if (image.getAttribution() != null) {
            this.attributionView.setText(image.getAttribution());
        } else {
            this.attributionView.setVisibility(8);
        }
    }

    /**
     * Sends this frame and then completes the stream. Every route through bindItem ends here once,
     * through either the image callback or showFallback.
     */
    void notifyComplete() {
        this.readyEvents.onNext(this);
        this.readyEvents.onComplete();
    }

    /**
     * The fallback look: the foreground is removed, a solid background and darker text colors are
     * set, and the attribution is hidden, because there is no image to credit.
     */
    void showFallback() {
        this.mediaView.setForeground(null);
        this.mediaView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes2.fallbackBackground));
        this.titleView.setTextColor(-16777216);
        this.subtitleView.setTextColor(ContextCompat.getColor(getContext(), ColorRes2.fallbackSubtitle));
        this.attributionView.setVisibility(8);
        notifyComplete();
    }

    @Override // android.view.View
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every view id must exist in the inflated layout, because bindItem uses these fields
        // without checks.
        this.mediaView = findViewById(IdRes.articlePackageMedia);
        this.imageView = findViewById(IdRes.articlePackageImage);
        this.imageContainer = findViewById(IdRes.articlePackageContainer);
        this.titleView = findViewById(IdRes.articlePackageTitle);
        this.subtitleView = findViewById(IdRes.articlePackageSubtitle);
        this.attributionView = findViewById(IdRes.articlePackageAttribution);
    }
}
