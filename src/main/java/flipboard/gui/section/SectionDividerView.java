/*
 * Draws hairline dividers between the item views of a section page. It uses the page template's
 * areas to decide which edges lie inside the page, and the views' actual bounds to decide where to
 * draw. setPageData supplies the template, items, views and skip flag and requests a redraw.
 * onDraw pairs area i with item view i, using the orientation last set by setSubViewsOrientation.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import flipboard.gui.section.item.ItemView;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;
import app.res3.ColorRes;
import res.Dimens;
import app.android.util.AndroidExtensionsKt;

import java.util.List;

public class SectionDividerView extends View {
    private boolean vertical;
    private Paint paint;
    private List<ItemView> itemViews;
    private List<FeedItem> items;
    private boolean skipMedia;
    private SectionPageTemplate pageTemplate;

    public SectionDividerView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Rounds to the given number of decimals so that sums of area fractions compare cleanly with
     * 1; e.g. roundTo(0.99996f, 3) = round(999.96) / 1000 = 1.0, so an area that reaches the edge
     * is not taken for an inner one.
     */
    private float roundTo(float floatValue, int decimals) {
        float multiplier = (int) Math.pow(10.0, decimals);
        return Math.round(floatValue * multiplier) / multiplier;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(AndroidExtensionsKt.getThemeDataValue(getContext(), ColorRes.divider));
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 gives Android's hairline, one pixel wide at any scale.
        paint.setStrokeWidth(0);
    }

    public void setPageData(SectionPageTemplate pt, List<FeedItem> items, List<ItemView> itemViews, boolean skipMedia) {
        this.pageTemplate = pt;
        this.items = items;
        this.itemViews = itemViews;
        this.skipMedia = skipMedia;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.itemViews != null) {
            Resources resources = getResources();
            int offset = resources.getDimensionPixelSize(Dimens.grid_row_item_divider_size);

            for (int i = 0; i < itemViews.size(); i++) {
                // The template must have at least as many areas for this orientation as there are
                // item views, and it is set together with them in setPageData.
                SectionPageTemplate.Area area = pageTemplate.getAreas(vertical).get(i);
                ItemView itemView = itemViews.get(i);
                View view = itemView.getView();
                // This test looks at the first item on every pass, so on non-phone pages with
                // several items, either no dividers are drawn at all or the test passes for every
                // view.
                if (items != null && items.size() > 1 && FlipboardManager.requireInstance().isNotPhone()) {
                    FeedItem item = items.get(0);
                    // Skip dividers for non-article items.
                    if (skipMedia || item.isImage() || item.isVideo()) {
                        continue;
                    }
                }
                // Area coordinates are treated as fractions of the page, with 1 as the right or
                // bottom edge.
                float y = area.getY(vertical);
                float x = area.getX(vertical);
                float bottomEdge = roundTo(y + area.getHeight(vertical), 3);
                float leftEdge = x;
                float rightEdge = roundTo(x + area.getWidth(vertical), 3);
                int topEdgeLocal = view.getTop();
                int leftEdgeLocal = view.getLeft();
                int rightEdgeLocal = view.getRight();
                int bottomEdgeLocal = view.getBottom();
                // A vertical line is drawn only when the area ends before the right edge of the
                // page, and it runs along the view's right side.
                if (rightEdge < 1) {
                    canvas.drawLine(rightEdgeLocal, topEdgeLocal, rightEdgeLocal, bottomEdgeLocal, paint);
                }
                if (bottomEdge < 1) {
                    // A horizontal line is drawn under areas that end above the page bottom. It is
                    // inset by offset only at an outer page edge: e.g. an area with x 0 and width
                    // 0.5 starts offset pixels in on the left and reaches the view's right edge.
                    canvas.drawLine(leftEdgeLocal + (leftEdge > 0 ? 0 : offset), bottomEdgeLocal, rightEdgeLocal - (rightEdge < 1 ? 0 : offset), bottomEdgeLocal, paint);
                }
            }
        }
    }

    /**
     * Does not invalidate, so the new orientation is used at the next draw.
     */
    protected void setSubViewsOrientation(boolean vertical) {
        this.vertical = vertical;
    }
}
