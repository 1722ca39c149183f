/*
 * Shows a pagebox group as a carousel of magazine tiles synced with a full-size image pager under
 * a title, and logs taps on the tiles. setPagebox loads one shared item list into both the
 * CarouselView, which asks this class for tiles through getTileView, and the SyncedViewPager. It
 * also picks the title and starts fetching images. Page changes reach onPageSelected, which
 * fetches further images in batches of preloadCount. bind supplies the section and a top offset
 * used by measure and layout. setPagebox supplies the render hints, usage type and item count.
 * Both must run before any tile is tapped, because trackTap reads all of these values.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginLayout;
import flipboard.gui.MediaPagerAdapter;
import flipboard.gui.SyncedViewPager;
import flipboard.gui.ViewPagerTransformer;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import app.ads2.ImageManager;
import resources.R;

import java.util.ArrayList;
import java.util.List;

public class PageboxPaginatedCarousel extends MarginLayout implements PageboxView, ViewPager.OnPageChangeListener, CarouselView.CarouselAdapter<FeedItem> {
    private final List<FeedItem> items = new ArrayList<>();
    private FeedItem item;
    private SyncedViewPager viewPager;
    private CarouselView carouselView;
    /**
     * Extra space above the title, set in bind. onLayout adds it to the title's top, and onMeasure
     * takes it out of the carousel's height.
     */
    private int topOffset;
    private Section section;
    private FLTextView titleView;
    private View indicatorView;
    private int itemCount;
    private SidebarGroup.RenderHints renderHints;
    /**
     * Index of the last item whose image has been requested; it is -1 after preloading an empty
     * list.
     */
    private int lastLoadedIndex;
    private static int preloadCount = 5;

    String usageType;

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requests images for up to preloadCount items from startIndex on, stopping at the end of the
     * list. From 0 with 12 items it requests items 0 to 4 and sets lastLoadedIndex to 4. The URL
     * is sized to this view once it has been measured, and to the screen otherwise, because
     * setPagebox asks for the first batch before any measure pass.
     */
    private void preloadImages(int startIndex) {
        lastLoadedIndex = Math.min(preloadCount + startIndex - 1, items.size() - 1);
        for (int i = startIndex; i <= lastLoadedIndex; i++) {
            FeedItem item = items.get(i);
            String url;
            if (getMeasuredWidth() > 0) {
                url = item.getBestUrl(getMeasuredWidth(), getMeasuredHeight());
            } else {
                url = item.getBestUrl(FlipboardManager.requireInstance().getScreenWidth(), FlipboardManager.requireInstance().getScreenHeight());
            }
            if (url != null) {
                ImageManager.with(getContext()).loadUrl(url).fetch();
            }
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section service, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
        // Outside a cover stories feed, the content is pushed down by the account logo size; with
        // no section there is no offset.
        if (section != null && !section.isCoverStoriesFeed()) {
            topOffset = getContext().getResources().getDimensionPixelSize(R.dimen.account_logo_size);
        } else {
            topOffset = 0;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.pagebox_title_view);
        indicatorView = findViewById(R.id.pagebox_indicator_view);
        viewPager = (SyncedViewPager) findViewById(R.id.pagebox_view_pager);
        carouselView = (CarouselView) findViewById(R.id.pagebox_paginated_list_view);

        carouselView.setViewAdapter(this);
        carouselView.setOnPageChangeListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int width = r - l - getPaddingRight();
        int paddingTop = getPaddingTop();
        int y = paddingTop + topOffset;

        // The pager and indicator are placed at top 0 rather than at the padded top, so they sit
        // behind the title and carousel across the padded width.
        layoutChild(viewPager, 0, x, width, Gravity.CENTER_HORIZONTAL);
        layoutChild(indicatorView, 0, x, width, Gravity.CENTER_HORIZONTAL);
        // The title starts below the top padding and offset, and y moves on by the value
        // layoutChild returns, so the carousel starts beneath the title.
        y += layoutChild(titleView, y, x, width, Gravity.START);
        layoutChild(carouselView, y, x, width, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The title is measured first because its height is taken out of the carousel's height.
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // Example: a 1000 px height with 20 px top and bottom padding, an 80 px title and a 48 px
        // offset gives the carousel exactly 1000 - 40 - 80 - 48 = 832 px.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - titleView.getMeasuredHeight() - topOffset, MeasureSpec.EXACTLY);

        viewPager.measure(widthMeasureSpec, heightMeasureSpec);
        indicatorView.measure(widthMeasureSpec, heightMeasureSpec);
        carouselView.measure(childWidthSpec, childHeightSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Preload the next batch of images when nearing the last preloaded item.
        if (position + 2 >= lastLoadedIndex) {
            // Continuing the 12-item example, selecting position 2 (2 + 2 >= 4) requests items 4
            // to 8, including item 4 again, and moves lastLoadedIndex to 8.
            preloadImages(lastLoadedIndex);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void setPagebox(SidebarGroup group) {
        // The list is replaced, not appended to, and the same list instance backs both the
        // carousel and the pager adapter.
        items.clear();
        items.addAll(group.items);
        carouselView.setItems(items);
        carouselView.syncWithPager(viewPager);
        viewPager.setPageTransformer(false, new ViewPagerTransformer());
        viewPager.setAdapter(new MediaPagerAdapter<FeedItem>(items) {
            @Override
            public Image getImage(FeedItem feedItem) {
                return feedItem.getAvailableImage();
            }
        });

        // The title prefers the first item's subhead to the group title; with no items it keeps
        // its current text.
        if (!items.isEmpty()) {
            FeedItem firstItem = items.get(0);
            if (firstItem.getSubhead() != null) {
                titleView.setText(firstItem.getSubhead());
            } else {
                titleView.setText(group.title);
            }
        }

        preloadImages(0);

        // These values are kept only for trackTap's usage events.
        renderHints = group.getPageboxHints();
        usageType = group.usageType;
        itemCount = group.items.size();
    }

    @Override
    public int getItemSpan(FeedItem feedItem, int index) {
        return 0;
    }

    @Override
    public View getTileView(FeedItem item, int index, View view, ViewGroup parent) {
        // A recycled view is reused when the carousel passes one in. New listeners are set on
        // every call so that they capture the current item.
        PaginatedMagazineTile paginatedTileView;
        if (view != null) {
            paginatedTileView = (PaginatedMagazineTile) view;
        } else {
            paginatedTileView = (PaginatedMagazineTile) View.inflate(parent.getContext(), R.layout.paginated_magazine_tile, null);
        }

        paginatedTileView.setItem(item);
        paginatedTileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tile tap logs an ad click only for items that carry a click value, records an
                // enter tap, and then opens the item's section.
                if (item.getClickValue() != null) {
                    AdManager.logAdClick(item.getClickValue(), null, item.getFlintAd(), false);
                }
                PageboxPaginatedCarousel.this.trackTap(item.getRemoteid(), UsageEvent.EventAction.enter);
                SectionLauncher.fromSectionLink(ConversionHelper.feedItemToFeedSectionLink(item)).open(getContext(), SidebarGroup.getPageboxNavFrom(usageType));
            }
        });

        paginatedTileView.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The follow button only records a subscribe tap here, keyed by the remote id of
                // the item's section link.
                PageboxPaginatedCarousel.this.trackTap(ConversionHelper.feedItemToFeedSectionLink(item).remoteid, UsageEvent.EventAction.subscribe);
            }
        });
        return paginatedTileView;
    }

    /**
     * Builds and submits one pagebox_tap usage event. It carries the section id, the display style
     * and page index from renderHints, the usage type, the item count, the target id and the
     * method.
     */
    void trackTap(String targetId, UsageEvent.EventAction method) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(UsageEvent.CommonEventData.display_style, renderHints.type).set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, targetId)
                .set(UsageEvent.CommonEventData.method, method)
                .submit();
    }

    /**
     * Click listeners are not wired per index here, and no tile can be selected through this
     * interface.
     */
    @Override
    public void setItemClickListener(int index, OnClickListener onClickListener) {
    }

    @Override
    public boolean canSelect(int index) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
