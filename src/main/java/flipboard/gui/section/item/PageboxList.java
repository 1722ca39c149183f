/*
 * Shows a pagebox as a vertical list of item rows under a styled header, dropping rows that do not
 * fit. bind stores the section, and setPagebox later compares it with each item to bold the row of
 * the section being shown, so bind must run first. setPagebox applies the group's render hints
 * (colors, logo, image visibility) and inflates one row per item, adding it as a child and to
 * itemViews. onMeasure measures rows from the top until the running height passes the available
 * height, and collapses the overflowing row to zero size. onLayout stacks the rows below the
 * description and stops at the first zero-height row.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import app.ads2.ImageManager;
import resources.R;
import app.android.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class PageboxList extends ViewGroup implements PageboxView {
    private FeedItem item;
    private List<View> itemViews = new ArrayList<>(10);
    private View dividerView;
    private Section section;
    private View headerView;
    private FLStaticTextView titleView;
    private View descriptionView;
    private ImageView logoView;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section service, Section section, FeedItem item) {
        this.item = item;
        this.section = section;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(R.id.pagebox_container);
        descriptionView = findViewById(R.id.header);
        titleView = (FLStaticTextView) findViewById(R.id.item_title);
        logoView = (ImageView) findViewById(R.id.header_logo);
        dividerView = findViewById(R.id.sidebar_item_decoration);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // The header and the description view share the same top-left origin; only the
        // description's height pushes the rows down.
        headerView.layout(x, y, x + headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());
        descriptionView.layout(x, y, x + descriptionView.getMeasuredWidth(), y + descriptionView.getMeasuredHeight());
        y += descriptionView.getMeasuredHeight();

        for (View view : itemViews) {
            // A zero-height row marks where onMeasure ran out of room; that row and every later
            // one are left unplaced. Example: with 500 px available, a 100 px description and 150
            // px rows, rows go at y 100 and 250, and the third row, which would reach 550, was
            // measured to zero.
            if (view.getMeasuredHeight() <= 0) {
                break;
            }

            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            y += view.getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        int availableHeight = heightSize - getPaddingBottom() - getPaddingTop();

        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The header takes the incoming specs unchanged. The description and the rows use the
        // header's measured width less the horizontal padding, so the header has to be measured
        // first.
        headerView.measure(widthMeasureSpec, heightMeasureSpec);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(headerView.getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        descriptionView.measure(childWidthSpec, unspecifiedSpec);
        // totalHeight starts at the description's height, so the rows only get the room the
        // description leaves.
        int totalHeight = descriptionView.getMeasuredHeight();
        boolean didExceedHeight = false;
        for (int i = 0; i < itemViews.size() && !didExceedHeight; i++) {
            View item = itemViews.get(i);
            item.measure(childWidthSpec, unspecifiedSpec);
            totalHeight += item.getMeasuredHeight();
            // Once this flag is set it ends the loop, so rows after the overflowing one are not
            // re-measured here. onLayout never reaches them, because it stops at the zeroed row.
            didExceedHeight |= totalHeight > availableHeight;

            if (didExceedHeight) {
                int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
                item.measure(zeroSpec, zeroSpec);
            }
        }
    }

    @Override
    public void setPagebox(SidebarGroup group) {
        // Each hint color is optional; when one is null, the matching views keep their inflated
        // colors.
        SidebarGroup.RenderHints hints = group.getPageboxHints();
        String backgroundColor = hints.backgroundColor;
        if (backgroundColor != null) {
            headerView.setBackgroundColor(ColorUtils.parseHexColor(backgroundColor));
        }

        String logoUrl = hints.logoImage != null ? hints.logoImage.getImage() : null;
        // A logo replaces the text title; otherwise the group title is shown, tinted only if a
        // title color is given.
        if (logoUrl != null) {
            ImageManager.with(getContext()).loadUrl(logoUrl).into(logoView);
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(group.title);

            String titleColor = hints.titleColor;
            if (titleColor != null) {
                titleView.setTextColor(ColorUtils.parseHexColor(titleColor));
            }
        }

        String dividerColor = hints.dividerColor;
        if (dividerColor != null) {
            dividerView.setBackgroundColor(ColorUtils.parseHexColor(dividerColor));
        }

        // Each row is tagged as a list sidebar item and keeps its FeedItem as its view tag. Its
        // image is shown only if the item has an image URL and the hints allow images.
        for (FeedItem item: group.items) {
            item.setSidebarType("pageboxList");
            View itemView = View.inflate(getContext(), R.layout.pagebox_list_item, null);
            FLMediaView imageView = (FLMediaView) itemView.findViewById(R.id.pagebox_item_image);

            String imageUrl = item.getImageUrl();
            if (imageUrl != null && hints.showImages) {
                ImageManager.with(getContext()).loadUrl(imageUrl).into(imageView);
                imageView.setVisibility(View.VISIBLE);
            }

            FLStaticTextView titleView = (FLStaticTextView) itemView.findViewById(R.id.item_title);
            titleView.setText(item.getTitle());

            String textColor = hints.textColor;
            if (textColor != null) {
                titleView.setTextColor(ColorUtils.parseHexColor(textColor));
            }

            // If this item is the section being shown, make its title bold and disable its click listener.
            if (item.getRemoteid() != null && item.getRemoteid().equals(section.getRemoteId())) {
                titleView.setTypeface(FlipboardManager.requireInstance().getBoldTypeface());
                itemView.setOnClickListener(null);
            }

            // The divider in each row uses the same divider color hint as the header's divider
            // view.
            View itemDividerView = itemView.findViewById(R.id.sidebar_item_decoration);
            String itemDividerColor = hints.dividerColor;
            if (itemDividerColor != null) {
                itemDividerView.setBackgroundColor(ColorUtils.parseHexColor(itemDividerColor));
            }

            itemView.setTag(item);
            addView(itemView);
            itemViews.add(itemView);
        }
    }

    /**
     * Click listeners are not wired per index here, and no row can be selected.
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
