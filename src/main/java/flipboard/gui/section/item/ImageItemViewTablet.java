/*
 * Shows one feed item as an image filling the padded area, with a title, a source host and an
 * attribution stacked upward from the image's bottom edge, plus a play button for video items.
 * onFinishInflate finds the child views by id. bind fills them from the item and stores the item
 * and section. onMeasure sizes the children, and onLayout places them bottom-up using those sizes.
 * bind must run before the first measure on a narrow screen, because onMeasure then rebinds a
 * compact attribution view from the stored item.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.AttributionView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import app.ads2.ImageManager;

/**
 * Used for FeedItems that have an image in them. Displays a title, attribution text and source text
 */
public class ImageItemViewTablet extends ViewGroup implements ItemView, View.OnClickListener, View.OnLongClickListener {
    /**
     * Gutter size in pixels, read once. It is the inset of the text stack from the image's left
     * and bottom edges.
     */
    private final int padding;
    private FLMediaView mediaView;
    private FLTextView sourceView;
    private FLStaticTextView titleView;
    private AttributionView attributionView;
    private ImageButton playButton;
    /**
     * Set once the compact attribution has replaced the inflated one, so the swap in onMeasure
     * happens at most once per view although measuring repeats.
     */
    private boolean attributionSmallShown;
    /**
     * Holds the tocSection passed to bind, reused when onMeasure rebinds the compact attribution.
     */
    private Section section;
    private FeedItem feedItem;
    private View bottomBar;

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = getResources().getDimensionPixelSize(Dimens.gutter);
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public void setActionClickListener(int type, OnClickListener listener) {
    }

    public boolean hasCustomLayout() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    public boolean supportsStyle(int style) {
        return false;
    }

    @Override
    public void bind(Section section, final Section tocSection, final FeedItem item) {
        // With either argument null, nothing changes and the view keeps showing its previous item.
        if (tocSection == null || item == null) {
            return;
        }

        this.feedItem = item;
        this.section = tocSection;
        setTag(item);

        // A previous bind may have added a play button. Removing it first means a rebound
        // non-video item shows none and a video item never gets two.
        if (playButton != null) {
            removeView(playButton);
            playButton = null;
        }

        if (item.isVideo()) {
            playButton = new ImageButton(getContext());
            playButton.setBackground(null);
            playButton.setImageResource(Drawables.play_button_tablet);
            // Taps on the play button are forwarded as a click on this whole view.
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageItemViewTablet.this.performClick();
                }
            });
            addView(playButton);
        }

        Image image = item.getAvailableImage();
        if (image != null) {
            ImageManager.with(getContext())
                    .placeholder(Colors.placeholder_section_cover)
                    .load(image)
                    .into(mediaView);
        } else {
            // Without an image, the same placeholder resource that the loader is given is set
            // directly.
            mediaView.setImageResource(Colors.placeholder_section_cover);
        }

        // The title falls back from the stripped title to SectionCoverUtil's title. With neither,
        // the title view is hidden and onMeasure and onLayout skip it.
        String title = item.getStrippedTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            title = SectionCoverUtil.getItemTitle(item);
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(GONE);
            }
        }

        String source = SectionCoverUtil.getHostName(item);
        if (source != null) {
            sourceView.setVisibility(VISIBLE);
            sourceView.setText(source);
            sourceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The source URL is read and parsed when tapped, not when bound.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL()));
                    getContext().startActivity(intent);
                }
            });
        } else {
            sourceView.setVisibility(GONE);
        }

        attributionView.bindItem(tocSection, item);
    }

    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView) findViewById(Ids.media_view);
        // Image clicks and long clicks reach onClick and onLongClick below, which re-fire them as
        // this view's own click and long click.
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        titleView = (FLStaticTextView) findViewById(Ids.section_title);
        sourceView = (FLTextView) findViewById(Ids.section_source);
        attributionView = (AttributionView) findViewById(Ids.attribution);
        bottomBar = findViewById(Ids.bottom_bar);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Text is stacked upward from here. Example: height 600, no padding, gutter 16,
        // attribution 40: attribution spans 544..584 at left 16, then source and title sit above
        // 544 at left 32.
        int bottom = b - t - getPaddingBottom();

        mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());

        left += padding;
        bottom -= padding;
        attributionView.layout(left, bottom - attributionView.getMeasuredHeight(), left + attributionView.getMeasuredWidth(), bottom);

        left += padding;
        bottom -= attributionView.getMeasuredHeight();
        if (sourceView.getVisibility() == VISIBLE) {
            sourceView.layout(left, bottom - sourceView.getMeasuredHeight(), left + sourceView.getMeasuredWidth(), bottom);
            bottom -= sourceView.getMeasuredHeight();
        }

        if (titleView.getVisibility() == VISIBLE) {
            titleView.layout(left, bottom - titleView.getMeasuredHeight(), left + titleView.getMeasuredWidth(), bottom);
        }

        if (bottomBar.getVisibility() == VISIBLE) {
            // The bar is drawn from x 0 and ends at the image's bottom edge; its height is 1.5
            // times the text stack, set in onMeasure.
            bottomBar.layout(0, mediaView.getBottom() - bottomBar.getMeasuredHeight(), bottomBar.getMeasuredWidth(), mediaView.getBottom());
        }

        if (playButton != null) {
            // Centres the button within the image's measured width and height. The horizontal
            // offset is measured from 0, not from the left padding.
            left = mediaView.getMeasuredWidth() / 2 - playButton.getMeasuredWidth() / 2;
            top = mediaView.getTop() + mediaView.getMeasuredHeight() / 2 - playButton.getMeasuredHeight() / 2;
            playButton.layout(left, top, left + playButton.getMeasuredWidth(), top + playButton.getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        // Converts pixel width to dp. Below 300 dp the compact attribution is used.
        int dpiWidth = (int) (width / density);

        // Narrow layouts switch to the compact attribution view once
        if (dpiWidth < 300 && !attributionSmallShown) {
            // The replacement keeps the same id and is bound with the stored section and the
            // item's primary item, so feedItem must already be set by bind.
            removeView((View) attributionView);
            attributionView = new AttributionSmall(getContext());
            attributionView.setId(Ids.attribution);
            attributionView.bindItem(section, feedItem.getPrimaryItem());
            addView((View) attributionView);
            attributionSmallShown = true;
        }

        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int contentWidth = innerWidth - padding * 2;
        // The bottom padding is subtracted twice here: with height 600 and padding 10 all round,
        // the inner height is 580 and the content height 560.
        int contentHeight = innerHeight - getPaddingBottom() * 2;

        attributionView.setInverted(true);
        mediaView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        attributionView.measure(MeasureSpec.makeMeasureSpec(innerWidth - padding * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight - padding * 2, MeasureSpec.AT_MOST));

        if (sourceView.getVisibility() == VISIBLE) {
            sourceView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            // The source's height is taken from the budget so the title is limited to what
            // remains.
            contentHeight -= sourceView.getMeasuredHeight();
        }

        if (titleView.getVisibility() == VISIBLE) {
            titleView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

            // Example: attribution 40, source 30 and title 60 give 130, so the bar is exactly 195
            // tall. The bar is measured only when the title is visible.
            int textHeight = attributionView.getMeasuredHeight() + sourceView.getMeasuredHeight() + titleView.getMeasuredHeight();
            bottomBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (textHeight * 1.5), MeasureSpec.EXACTLY));
        }

        if (playButton != null) {
            playButton.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST));
        }

        // Always takes the full size from the specs, whatever their mode.
        setMeasuredDimension(width, height);
    }
}
