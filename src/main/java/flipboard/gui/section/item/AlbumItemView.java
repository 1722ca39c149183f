/*
 * Renders a feed item that holds several child items as a tile of images placed in the areas of a
 * page template. bind stores the section and item and sets up the text, count, source, topic and
 * action views, or switches to gallery mode and hides them. On the first onMeasure a Group is
 * built, either from a template made from each child's gallery frame or from the best-scoring
 * registered template, and one FLMediaView per grouped item is inflated and loaded. onMeasure then
 * sizes each media view from its area's fractions of the height left after the header or footer,
 * and onLayout places them through layoutAreas under a tablet header, or above a phone title,
 * attribution and action bar, or above a gallery footer.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;
import app.android.util.WebUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionView;
import flipboard.gui.section.CarouselItem;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.GalleryCustomizations;
import flipboard.model.ItemFromServer;
import flipboard.model.SectionPageTemplate;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ads2.ImageManager;
import app.ads2.SocialHelper;

import res.R;

/**
 * Custom rendering of image-centric stories.
 */
public class AlbumItemView extends ViewGroup implements ItemView, CarouselItem {

    /**
     * Outer spacing in pixels, read from cell_margin, used around the header, title and topic tag.
     */
    private final int margin;
    /**
     * Inner spacing in pixels, added to the position of an area that does not start at the left or
     * top edge and taken off the size of an area that does not reach the far edge.
     */
    private final int gutter;
    Section section;
    FeedItem feedItem;
    /**
     * Built only in onMeasure and only while null, so the template chosen on the first measure is
     * kept for later passes.
     */
    private Group group;
    /**
     * One view per grouped item, in group order; index i is paired with template area i in both
     * measuring and layout.
     */
    private ArrayList<FLMediaView> mediaViews;
    private AttributionView sectionItemView;
    private FLStaticTextView sourceText;
    private TextView countText;
    private View actionView;

    private View layoutButton;
    private FLStaticTextView titleText;
    private ItemActionBar actionBar;
    private TopicTagView topicTagView;
    private OnClickListener clickListener;
    /**
     * Set by bind when the first child item carries gallery customizations.
     */
    private boolean galleryMode = false;
    private View galleryFooter;
    /**
     * Stays zero unless bind found a gallery description; it is added back in the portrait test so
     * that test sees the height before the footer was taken off.
     */
    private int galleryFooterHeight = 0;

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        margin = getResources().getDimensionPixelSize(R.dimen.cell_margin);
        gutter = getResources().getDimensionPixelSize(R.dimen.cell_margin_inside);
    }

    /**
     * Lays out the media views in their template areas, shifted down by the given offset.
     */
    private void layoutAreas(int offset, int width, int height) {
        // Adding the footer height back gives the same answer as onMeasure, which also subtracts
        // it first, so each view sits in the area it was sized for.
        boolean portrait = width < height + galleryFooterHeight;
        int count = mediaViews.size();
        for (int i = 0; i < count; i++) {
            View mediaView = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(portrait).get(i);

            // Area coordinates are fractions; with width 600 and x 0.5 the cell starts at 300,
            // plus the gutter because it is not at the left edge.
            int cellX = (int) (area.getX(portrait) * width);
            if (area.getX(portrait) > 0) {
                cellX += gutter;
            }

            int cellY = (int) (area.getY(portrait) * height);
            if (area.getY(portrait) > 0) {
                cellY += gutter;
            }
            // The offset moves the whole flip zone below the tablet header; the phone paths pass
            // zero.
            cellY += offset;

            mediaView.layout(cellX, cellY, cellX + mediaView.getMeasuredWidth(), cellY + mediaView.getMeasuredHeight());
        }
    }

    /**
     * Inflates the footer once, adds it as a child and reuses it on later calls, then fills or
     * hides its title, description and click-out button from the render hints.
     */
    private void setGalleryFooter(CustomizationsRenderHints customizationsRenderHints) {
        if (galleryFooter == null) {
            galleryFooter = LayoutInflater.from(getContext()).inflate(R.layout.gallery_footer, this, false);
            // setOnClickListener marks the view clickable even with a null listener, so taps on
            // the footer are consumed there instead of reaching this tile.
            galleryFooter.setOnClickListener(null);
            addView(galleryFooter);
        }
        FLTextView titleTextView = (FLTextView) galleryFooter.findViewById(R.id.gallery_footer_title);
        FLTextView descriptionTextView = (FLTextView) galleryFooter.findViewById(R.id.gallery_footer_description);
        Button clickOutBtn = (Button) galleryFooter.findViewById(R.id.gallery_footer_clickout);

        String descriptionText = customizationsRenderHints.getGalleryDescription();
        if (TextUtils.isEmpty(descriptionText)) {
            descriptionTextView.setVisibility(GONE);
        } else {
            descriptionTextView.setText(descriptionText);
        }
        String titleText = customizationsRenderHints.getGalleryTitle();
        if (TextUtils.isEmpty(titleText)) {
            titleTextView.setVisibility(GONE);
        } else {
            titleTextView.setText(titleText);
        }

        final String galleryClickOutButtonText = customizationsRenderHints.getGalleryClickOutButtonText();
        final String galleryClickOutUrl = customizationsRenderHints.getGalleryClickOutButtonURL();
        // The button is hidden only when both its text and its URL are empty; if only the URL is
        // set, the button is shown with empty text.
        if (TextUtils.isEmpty(galleryClickOutButtonText) && TextUtils.isEmpty(galleryClickOutUrl)) {
            clickOutBtn.setVisibility(GONE);
        } else {
            clickOutBtn.setText(galleryClickOutButtonText);
            clickOutBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An item with an ad sends the click and URL through AdManager and logs it;
                    // otherwise a non-empty URL goes to FlipboardUrlHandler, and to an ACTION_VIEW
                    // intent when that handler returns false.
                    final Ad galleryAd = feedItem.getFlintAd();
                    if (galleryAd != null) {
                        AdManager.handleAdClick((FlipboardActivity) getContext(), section, galleryAd, galleryClickOutUrl);
                        AdManager.logAdClick(galleryAd.click_value, galleryAd.click_tracking_urls,
                                galleryAd, false);
                    } else if (!TextUtils.isEmpty(galleryClickOutUrl)) {
                        if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(galleryClickOutUrl), "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(galleryClickOutUrl)));
                        }
                    }
                }
            });
        }
    }

    /**
     * Gets the view associated with given action.
     */
    public View getActionView(int action) {
        // Only action 0 has a view: the tablet flip button, or on phones the visible flip button
        // from the action bar; any other action gives null.
        switch (action) {
            case 0:
                if (FlipboardManager.getInstance().isTabletDevice()) {
                    return actionView;
                } else {
                    return actionBar.getVisibleFlipButton(action);
                }
        }
        return null;
    }

    @Override
    public void setActionClickListener(int action, OnClickListener listener) {
        // Actions with no view are ignored, so callers need not check the action first.
        View actionView = getActionView(action);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public void bind(Section previousSection, Section section, FeedItem item) {
        // With a null section or item the call returns before touching any state, leaving the
        // previous binding in place.
        if (section == null || item == null) {
            return;
        }
        this.section = section;
        this.feedItem = item;

        // Gallery mode depends only on the first child; it hides all the tile chrome so the images
        // and optional footer fill the tile.
        if (item.getItems().size() > 0 && item.getItems().get(0).getGalleryCustomizations() != null) {
            titleText.setVisibility(GONE);
            layoutButton.setVisibility(GONE);
            actionView.setVisibility(GONE);
            countText.setVisibility(GONE);
            sourceText.setVisibility(GONE);
            actionBar.setVisibility(GONE);
            sectionItemView.setVisibility(GONE);

            galleryMode = true;
            CustomizationsRenderHints customizationsRenderHints = item.getItems().get(0).getItemRenderHints();
            // The footer is made only when the description is non-null; setGalleryFooter still
            // hides the description line if it is empty.
            if (customizationsRenderHints != null && customizationsRenderHints.getGalleryDescription() != null) {
                galleryFooterHeight = getResources().getDimensionPixelSize(R.dimen.gallery_footer_height);
                setGalleryFooter(customizationsRenderHints);
            }
        } else {
            // Tagging the flip button with the item lets its click listener find the item it acts
            // on.
            actionView.setTag(item);
            sectionItemView.setItem(section, item);
        }
        titleText.setText(item.getTitle());
        setTag(item);

        // When the primary item has no detail section link and is a status, each child that has no
        // referrers gets the primary item as its only referrer.
        if (item.getPrimaryItem().getDetailSectionLink() == null) {
            FeedItem group = item.getPrimaryItem();
            if (group.isStatus()) {
                for( FeedItem status : item.getItems() ) {
                    if (status != null && status.getReferredByItems() == null) {
                        status.setReferredByItems(Collections.singletonList(group) );
                    }
                }
            }
        }

        // The count is the larger of the reported total and the number of children; a total of 3
        // with 5 children shows 5, and zero hides the text.
        int totalCount = Math.max(item.getTotalCount(), item.getItems().size());
        if (totalCount > 0) {
            countText.setText(MessageFormatter.format(getContext().getString(R.string.tray_count), totalCount));
        } else {
            countText.setVisibility(GONE);
        }

        // Tablets show the host display name, else the host taken from the source URL; phones bind
        // the action bar instead.
        if (FlipboardManager.getInstance().isTabletDevice()) {
            ItemFromServer fi = item.getPrimaryItem().findOriginal();
            String sourceName = null;
            if (fi.getHostDisplayName() != null) {
                sourceName = fi.getHostDisplayName();
            } else if (fi.getSourceURL() != null) {
                sourceName = (WebUtils.extractHost(fi.getSourceURL()));
            } else if (fi.getSourceURL() != null) {
                sourceName = (WebUtils.extractHost(fi.getSourceURL()));
            }
            if (sourceName != null){
                sourceText.setVisibility(VISIBLE);
                sourceText.setText(sourceName);
            }
        } else {
            actionBar.bind(section, item);
        }

        // The topic tag is shown only when a topic link exists and its title is not empty.
        FeedSectionLink topicSectionLink = item.getTopicSectionLink();
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bindTopic(section, item, topicSectionLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        ((View) topicTagView).setSelected(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onFinishInflate() {
        // Caches the child views from the layout, registers the tile for the activity's context
        // menu and sets which chrome is visible for tablet or phone.
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        // Zero padding lets onMeasure and onLayout treat the view's edges as the origin for all
        // their arithmetic.
        setPadding(0, 0, 0, 0);
        sectionItemView = (AttributionView) findViewById(R.id.section_item_view);
        sourceText = (FLStaticTextView) findViewById(R.id.section_item_source);
        countText = (TextView) findViewById(R.id.tray_count);
        layoutButton = findViewById(R.id.layout_button);
        actionView = findViewById(R.id.layout_flip_button);

        titleText = (FLStaticTextView) findViewById(R.id.tile_album_title);
        actionBar = (ItemActionBar) findViewById(R.id.action_bar);
        topicTagView = (TopicTagView) findViewById(R.id.topic_tag_view);
        // Phones use the action bar and hide the tablet header controls; tablets hide the action
        // bar and wire the layout button to open the share sheet.
        if (!FlipboardManager.getInstance().isTabletDevice()) {
            layoutButton.setVisibility(GONE);
            actionView.setVisibility(GONE);
            countText.setVisibility(GONE);
            sourceText.setVisibility(GONE);
            sectionItemView.setVisibility(GONE);
        } else {
            actionBar.setVisibility(GONE);

            layoutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialHelper.shareItemSheet((FlipboardActivity) getContext(), feedItem, section, "layout",
                            R.string.share_the_page, true, null, false);
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child positions use the sizes onMeasure gave them, so the two methods must agree on the
        // tablet, gallery and phone branches.
        int width = right - left;
        int height = bottom - top;
        int x;
        int y;
        x = y = margin;

        if (FlipboardManager.getInstance().isTabletDevice()) {
            // Start at the top left.
            y += titleText.getMeasuredHeight();
            titleText.layout(x, x, margin + titleText.getMeasuredWidth(), y);

            y += sourceText.getMeasuredHeight();
            if (sourceText.getVisibility() != GONE)
                sourceText.layout(margin, y - sourceText.getMeasuredHeight(), x + sourceText.getMeasuredWidth(), y);

            // Do the top right items.
            x = width - margin;

            int aboveY = y;
            // The button row is as tall as its tallest button plus the top margin; its value is
            // reused to centre each button.
            y = margin + CommonUtils.max(layoutButton.getMeasuredHeight(), actionView.getMeasuredHeight(), countText.getMeasuredHeight());
            // Buttons are placed right to left from the right margin, each one margin left of the
            // one before it.
            for (View v : new View[] {layoutButton, actionView, countText}) {
                int left2 = x - v.getMeasuredWidth();
                // Each button is centred on the same line, margin + y / 2; with y 60 and a
                // 20-pixel button at margin 10 it spans 30 to 50.
                int top2 = margin + (y / 2) - (v.getMeasuredHeight() / 2);
                int bottom2 = margin + (y / 2) + (v.getMeasuredHeight() / 2);
                v.layout(left2, top2, x, bottom2);
                x = left2 - margin;
            }

            // Do the section item view.
            y = Math.max(y, aboveY);
            // The attribution starts below whichever is lower, the title and source column or the
            // button row.
            aboveY = y;
            y += sectionItemView.getMeasuredHeight();
            sectionItemView.layout(margin, aboveY, margin + sectionItemView.getMeasuredWidth(), y);

            // Finally the flipzone.
            y += margin;
            // The flip zone gets all the height left below the header and a margin.
            layoutAreas(y, width, height - y);
        } else {
            if (galleryMode) {
                // layout footer text (if any)
                if (galleryFooter != null) {
                    // The footer is pinned to the bottom and the images share the height above it.
                    y = height - galleryFooter.getMeasuredHeight();
                    layoutAreas(0, width, y);
                    galleryFooter.layout(0, y, galleryFooter.getMeasuredWidth(), y + galleryFooter.getMeasuredHeight());
                } else {
                    layoutAreas(0, width, height);
                }
            } else {
                // Phone chrome is stacked from the bottom up: action bar, attribution, then title,
                // each ending where the one below starts.
                int actionTop = height - actionBar.getMeasuredHeight();
                actionBar.layout(0, actionTop, actionBar.getMeasuredWidth(), actionTop + actionBar.getMeasuredHeight());

                int sectionTop = actionTop - sectionItemView.getMeasuredHeight();
                sectionItemView.layout(0, sectionTop, width, actionTop);

                int titleBottom = sectionTop - titleText.getMeasuredHeight();
                titleText.layout(margin, titleBottom, margin + titleText.getMeasuredWidth(), sectionTop);

                int layoutBottom = titleBottom;
                // Images fill from the top down to one margin above the title.
                layoutAreas(0, width, layoutBottom - margin);
                // The topic tag sits over the bottom-left of the image area, one more margin above
                // the image area's bottom edge.
                int topicTagViewBottom = layoutBottom - margin - margin;
                topicTagView.layout(margin, topicTagViewBottom - topicTagView.getMeasuredHeight(), margin + topicTagView.getMeasuredWidth(), topicTagViewBottom);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tile always takes the size its parent gives it, whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // AT_MOST specs let the text and button children take their natural size within the tile.
        int availableWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int availableHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        // Measure tile
        if (FlipboardManager.getInstance().isTabletDevice()) {
            layoutButton.measure(availableWidthSpec, availableHeightSpec);
            actionView.measure(availableWidthSpec, availableHeightSpec);
            countText.measure(availableWidthSpec, availableWidthSpec);
        }
        topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        int x = 0;
        int y = 0;
        // Text width leaves room for the three header buttons and four margins; on phones those
        // buttons are never measured, so their sizes are zero and only the margins are taken off.
        int textWidth = width - margin - layoutButton.getMeasuredHeight() - margin - actionView.getMeasuredWidth() - margin - countText.getMeasuredWidth() - margin;
        int titleLength = feedItem.getTitle() != null ? feedItem.getTitle().length() : 0;
        if (!FlipboardManager.getInstance().isTabletDevice()) {
            // On phones titles of 80 characters or more use the small font and shorter ones the
            // large font.
            if (titleLength >= 80) {
                titleText.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tile_small_font));
            } else {
                titleText.setTextSizeUnit(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tile_large_font));
            }
        }

        titleText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), availableHeightSpec);
        if (FlipboardManager.getInstance().isTabletDevice()) {
            sourceText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), availableHeightSpec);
        }

        // Running height of the text column, used below to find what is left for the images.
        y += titleText.getMeasuredHeight() + sourceText.getMeasuredHeight();
        int buttonSize = CommonUtils.max(layoutButton.getMeasuredHeight(), actionView.getMeasuredHeight(), countText.getMeasuredHeight());
        // In gallery mode only the footer, if any, is taken from the image height; the text chrome
        // is hidden.
        if (galleryMode) {
            if (galleryFooter != null) {
                height -= galleryFooterHeight;
            }
        } else {
            // Tablets reserve the taller of the text column and button row, plus the attribution
            // and two margins.
            if (FlipboardManager.getInstance().isTabletDevice()) {
                sectionItemView.measure(MeasureSpec.makeMeasureSpec(width - margin * 2, MeasureSpec.EXACTLY), availableHeightSpec);
                y = Math.max(y, buttonSize);
                y += sectionItemView.getMeasuredHeight();
                height = height - y - margin * 2;    // Account for top and left margins.
            } else {
                actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                // Phones reserve the text column, the action bar and one margin.
                height = height - y - actionBar.getMeasuredHeight() - margin;    // Account for top and left margins.
            }
        }

        boolean portrait = width < height + galleryFooterHeight;
        // Set up the group if needed.
        if (group == null) {
            // Starting from the lowest int makes the first scored template win unless a later one
            // scores higher.
            int score = Integer.MIN_VALUE;
            if (galleryMode) {
                List<SectionPageTemplate.Area> areas = new ArrayList<SectionPageTemplate.Area>();
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem feedItem = this.feedItem.getItems().get(i);
                    // Only children whose first customization has a frame of exactly four values
                    // add an area; the four values are passed to Area in order.
                    if (feedItem.getGalleryCustomizations() != null && !feedItem.getGalleryCustomizations().isEmpty()) {
                        List<GalleryCustomizations> customizationsList = feedItem.getGalleryCustomizations();
                        GalleryCustomizations customizations = customizationsList.get(0);
                        List<Float> framePortrait = customizations.getFrame();
                        if (framePortrait != null && framePortrait.size() == 4) {
                            areas.add(new SectionPageTemplate.Area(
                                    framePortrait.get(0), framePortrait.get(1),
                                    framePortrait.get(2), framePortrait.get(3),
                                    true, false, false));
                        }
                    }
                }
                // The gallery template holds one area per usable frame and takes the tile's width
                // and the reduced height.
                SectionPageTemplate template = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout",
                        Collections.singletonList("Custom"), 0, 0, width, height, 0f, areas, null,
                        true, true, false, false);
                group = new Group(section, template, feedItem.getItems(), null, portrait, width, height, true);
            } else {
                // Every registered template is scored against the children and the highest kept;
                // with a strict greater-than, ties keep the earlier template.
                for (SectionPageTemplate template : SectionPageTemplates.templates) {
                    if (template.getAreas().size() <= 1 && feedItem.getItems().size() > 1) {
                        // With more than one item, skip single-area templates.
                        continue;
                    }
                    Group newGroup = new Group(section, template, feedItem.getItems(), null, portrait, width, height, false);
                    if (newGroup.getScore() > score) {
                        group = newGroup;
                        score = newGroup.getScore();
                    }
                }
            }

            // Add the views.
            mediaViews = new ArrayList<FLMediaView>(group.getItems().size());
            // One media view is inflated per grouped item, so the group's size must match the
            // template's area count.
            for (int i = 0, numItems = group.getItems().size(); i < numItems; i++) {
                FLMediaView mediaView = (FLMediaView) ViewGroup.inflate(getContext(), R.layout.tile_fl_video_view, null);
                mediaViews.add(mediaView);
                // The click listener reaches the media views only if setOnClickListener ran before
                // this first measure.
                if (clickListener != null) {
                    mediaView.setTag(group.getItems().get(i));
                    mediaView.setOnClickListener(clickListener);
                }

                FeedItem feedItem = group.getItems().get(i);

                // Starts loading the item's available image into the media view.
                ImageManager.with(getContext()).load(feedItem.getAvailableImage()).into(mediaView);

                mediaView.setTag(feedItem);
                addView(mediaView);
            }
            // The topic tag was added before the media views, so it is brought to the front to
            // draw over the images.
            bringChildToFront(topicTagView);
        }

        int count = mediaViews.size();
        for (int i = 0; i < count; i++) {
            FLMediaView mediaView = mediaViews.get(i);
            // The same portrait flag is used here and in layoutAreas, so the measured size matches
            // the area the view is placed in.
            SectionPageTemplate.Area area = group.getTemplate().getAreas(portrait).get(i);

            x = (int) (area.getX(portrait) * width);

            y = (int) (area.getY(portrait) * height);

            // An area whose edge sum is exactly 1 reaches the far edge and takes all the remaining
            // pixels, so rounding leaves no gap.
            boolean fillHeight = Float.compare(area.getY(portrait) + area.getHeight(portrait), 1.f) == 0;
            boolean fillWidth = Float.compare(area.getX(portrait) + area.getWidth(portrait), 1.f) == 0;

            // For a non-filling area the size is its share capped at what remains; with width 800,
            // x 0.25 and width share 0.5 it is min(600, 400) = 400, less the gutter because x is
            // not zero.
            int itemWidth = fillWidth ?
                    width - x :
                    Math.min(width - x, (int) (area.getWidth(portrait) * width));
            if (!fillWidth && area.getX(portrait) > 0) {
                itemWidth -= gutter;
            }

            int itemHeight = fillHeight ?
                    height - y :
                    Math.min(height - y, (int) (area.getHeight(portrait) * height));

            if (!fillHeight && area.getY(portrait) > 0) {
                itemHeight -= gutter;
            }

            mediaView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        }

        // The footer is measured at the full width and the fixed footer height read in bind.
        if (galleryFooter != null) {
            galleryFooter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(galleryFooterHeight, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Passes the carousel state to each media view; mediaViews is created in the first onMeasure,
     * so this relies on the tile having been measured.
     */
    @Override
    public void setCarouselPageActive(boolean active) {
        for (FLMediaView mediaView : mediaViews) {
            mediaView.setActive(active);
        }
    }

    /**
     * The listener is also kept so that media views made in onMeasure can share it.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        clickListener = listener;
    }

    /**
     * Every position is accepted.
     */
    public boolean isSupportedPosition(int position) {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The tile always reports itself as interactive.
     */
    public boolean isInteractive() {
        return true;
    }

}
