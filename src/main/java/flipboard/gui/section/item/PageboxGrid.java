/*
 * Lays out a pagebox's items as a grid of equal cells under an optional header, filling only as
 * many cells as fit. setPagebox inflates one tile per feed item and adds it both as a child and to
 * itemViews. onMeasure works out the column and row counts from the space available, measures the
 * tiles that fit and sets the rest GONE, and stores columnCount for onLayout, which places the
 * visible tiles row by row. The header is measured twice so that it ends up with whatever height
 * the grid leaves.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import app.ads2.ImageManager;
import resources.R;
import app.android.util.BottomSheetUtil;

import java.util.ArrayList;
import java.util.List;

public class PageboxGrid extends ViewGroup implements PageboxView {
    private FeedItem item;

    private FLTextView descriptionView;
    private FLTextView titleView;
    private View headerView;
    /**
     * Tile views in item order. The same views are also children of this group, and onMeasure
     * decides how many of the first ones are visible.
     */
    private List<View> itemViews = new ArrayList<>(10);
    /**
     * These nominal tile sizes only decide how many columns and rows fit; the real cells stretch
     * to share out the leftover space.
     */
    private final int itemWidth = getResources().getDimensionPixelSize(R.dimen.pagebox_grid_image_width);
    private int itemHeight = getResources().getDimensionPixelSize(R.dimen.pagebox_grid_image_height);
    private final int itemSpacing = getResources().getDimensionPixelSize(R.dimen.pagebox_grid_spacing);

    /**
     * Set in onMeasure and read in onLayout, so a measure pass must come before layout.
     */
    private int columnCount;

    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section service, Section section, FeedItem item) {
        this.item = item;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        descriptionView = (FLTextView) findViewById(R.id.header_description);
        titleView = (FLTextView) findViewById(R.id.header_title);
        headerView = findViewById(R.id.header);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // A header measured to zero height is skipped, so the tiles start right under the top
        // padding.
        if (headerView.getMeasuredHeight() != 0) {
            headerView.layout(x, y, x + headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());
            y += headerView.getMeasuredHeight();
        }

        int columnIndex = 0;

        // Only visible tiles are placed. onMeasure makes exactly the first tiles visible, so
        // counting every view in columnIndex still matches grid positions. After every
        // columnCount-th tile, x goes back to the left padding and y drops by one cell height plus
        // spacing; with 4 columns, tiles 4 and 8 end their rows.
        for (View view : itemViews) {
            columnIndex++;

            if (view.getVisibility() == View.VISIBLE) {
                view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
                if (columnIndex % columnCount == 0) {
                    y += view.getMeasuredHeight() + itemSpacing;
                    x = getPaddingLeft();
                } else {
                    x += view.getMeasuredWidth() + itemSpacing;
                }
            }
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(maxWidth, maxHeight);

        int widthAvailable = maxWidth - getPaddingLeft() - getPaddingRight();
        int heightAvailable = maxHeight - getPaddingTop() - getPaddingBottom();
        int gridHeightAvailable = heightAvailable;

        // The header is first measured at its natural height only when some header text is
        // showing, so that its height can be taken out of the grid's share.
        if (titleView.getVisibility() == View.VISIBLE || descriptionView.getVisibility() == View.VISIBLE) {
            headerView.measure(MeasureSpec.makeMeasureSpec(widthAvailable, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            gridHeightAvailable -= headerView.getMeasuredHeight();
        }

        // Example: widthAvailable 1000, itemWidth 200 and spacing 20 give 1000 / 220 = 4 columns
        // and a cellWidth of (1000 - 3 * 20) / 4 = 235. Math.max keeps at least one column and one
        // row, even when the space is too small.
        columnCount = Math.max(1, widthAvailable / (itemWidth + itemSpacing));
        int rowCount = Math.max(1, gridHeightAvailable / (itemHeight + itemSpacing));

        int cellWidth = (widthAvailable - (columnCount - 1) * itemSpacing) / columnCount;
        int cellHeight = (gridHeightAvailable - (rowCount - 1) * itemSpacing) / rowCount;

        int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);

        // Tiles beyond columnCount * rowCount are set GONE; 16 cells with 20 tiles hides the last
        // 4.
        int maxCells = columnCount * rowCount;
        int childCount = Math.min(maxCells, itemViews.size());

        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i);
            if (i < childCount) {
                view.setVisibility(View.VISIBLE);
                view.measure(cellWidthSpec, cellHeightSpec);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        if (headerView.getMeasuredHeight() > 0) {
            // The header takes whatever height the grid leaves.
            int gridHeight = rowCount * cellHeight + (rowCount - 1) * itemSpacing;
            // The cell-height division can leave a remainder, and this exact measure gives it to
            // the header. Example: heightAvailable 800 with a 95 px header leaves 705. That gives
            // rowCount 705 / 170 = 4 and cellHeight 645 / 4 = 161, so gridHeight is 704 and the
            // header gets 96.
            headerView.measure(
                    MeasureSpec.makeMeasureSpec(widthAvailable, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightAvailable - gridHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    public void setPagebox(SidebarGroup group) {
        BottomSheetUtil.send(titleView, group.title);
        BottomSheetUtil.send(descriptionView, group.description);

        // Each item is tagged as a grid sidebar item, and its tile keeps the FeedItem as its view
        // tag. The cover is loaded only when it reports a valid URL, and the sponsored flag is
        // shown only for sponsored items.
        for (FeedItem item: group.items) {
            item.setSidebarType("pageboxGrid");
            View itemView = View.inflate(getContext(), R.layout.pagebox_grid_item, null);
            TextView title = (FLTextView) itemView.findViewById(R.id.item_title);
            FLMediaView image = (FLMediaView) itemView.findViewById(R.id.item_image);

            title.setText(item.getTitle());
            Image cover = item.getCoverImage();
            if (cover != null && cover.hasValidUrl()) {
                ImageManager.with(getContext()).loadImage(cover).into(image);
            }

            itemView.setTag(item);
            if (item.getSponsored()) {
                itemView.findViewById(R.id.sponsored_flag).setVisibility(View.VISIBLE);
            }
            itemViews.add(itemView);
            addView(itemView);
        }
    }

    /**
     * Click listeners are not wired per index here, and no tile can be selected.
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
