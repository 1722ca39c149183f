/*
 * Builds a card that lists related feed items under a toolbar title, created through create.
 * create adds the views, makes as many fixed-height rows as fit the carousel height, binds the
 * items, and asks for commentary on each item's primary post so the rows' observers can show
 * comment counts. The top row stretches to fill the leftover space and shows, in image mode, the
 * first item that has an image. A DividerView drawn behind the rows lines the bottoms of the other
 * visible rows. When the card becomes active, it submits a display usage event.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.android.util.BottomSheetUtil;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

import res.R;

import app.usage.UsageEvents;

import app.ads2.ShareUtils;

import listeners.ActiveStateListener;

public class PartnerEndCardView extends FrameLayout implements ActiveStateListener {

    /**
     * Set by updateRows to min(rowCount, items.size()); DividerView reads it to know how many rows
     * to separate.
     */
    int visibleRowCount;
    private int toolbarHeight;
    private int rowHeight;
    private LinearLayout container;
    private FLToolbar toolbar;
    private int rowCount;
    private Section section;
    private FeedItem item;
    private String navFrom;

    /**
     * Filled once by createRows; updateRows only binds or hides these rows and never adds new
     * ones.
     */
    final List<PartnerEndCardItemView> rows = new ArrayList<>(5);
    private final List<FeedItem> items = new ArrayList<>(5);

    public PartnerEndCardView(Context context) {
        super(context);
        // Both sizes are read here because createRows and onMeasure divide by them.
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_partner_toolbar_height);
        rowHeight = getResources().getDimensionPixelSize(R.dimen.partner_end_card_item_view_height);
    }

    /**
     * The order matters: initViews builds the toolbar and rows before setTitle and setItems use
     * them, and section and navFrom are set before setItems binds the rows with them.
     */
    public static PartnerEndCardView create(Context context, CharSequence title, List<FeedItem> items, Section section, FeedItem item, String navFrom) {
        PartnerEndCardView partnerEndCardView = new PartnerEndCardView(context);
        partnerEndCardView.initViews(context);
        partnerEndCardView.section = section;
        partnerEndCardView.navFrom = navFrom;
        partnerEndCardView.setTitle(title);
        partnerEndCardView.setItems(items);
        partnerEndCardView.item = item;
        partnerEndCardView.setBackgroundResource(R.color.white);
        // Commentary is requested for the primary posts, the same objects each row observes, so
        // the counts update once it arrives.
        List<FeedItem> authorItems = new ArrayList<>(items.size());
        for (FeedItem i : items) {
            authorItems.add(i.getPrimaryItem());
        }
        FlipboardManager.requireInstance().fetchCommentaryFor(authorItems, null);
        return partnerEndCardView;
    }

    private void initViews(Context context) {
        // The divider is added first, so it is drawn below the row container.
        addView(new DividerView(context));
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        LayoutInflater.from(context).inflate(R.layout.partner_end_card_view, this);
        toolbar = findViewById(R.id.partner_end_card_toolbar);
        createRows(context);
    }

    private void createRows(Context context) {
        int carouselHeight = BottomSheetUtil.getCarouselHeight();
        int unitStatusBarHeight = BottomSheetUtil.getStatusBarHeight(context);
        // Integer division keeps only whole rows, e.g. a carousel of 1000 minus a status bar of 60
        // and a toolbar of 140 leaves 800, which gives 800/200 = 4 rows.
        rowCount = (carouselHeight - unitStatusBarHeight - toolbarHeight) / rowHeight;
        for (int i = 0; i < rowCount; i++) {
            PartnerEndCardItemView rowView = new PartnerEndCardItemView(context);
            if (i == 0) {
                // The first row has weight 1 and height 0, so it takes whatever height the fixed
                // rows leave.
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            } else {
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight, 0f));
            }
            container.addView(rowView);
            rows.add(rowView);
        }
    }

    /**
     * Binds the items to the rows. The first item with an image is shown large
     * in the top row and swaps places with the first item; rows beyond the
     * available items are hidden.
     */
    private void updateRows() {
        visibleRowCount = Math.min(rowCount, items.size());
        int n = rows.size();
        int firstMediumIndex = 0;
        // Only the first n-1 items are searched; when none has an image, the index stays 0 and
        // item 0 takes the top row as is.
        for (int i = 0; i < n - 1 && i < items.size(); i++) {
            if (items.get(i).getAvailableImage() != null) {
                firstMediumIndex = i;
                break;
            }
        }
        for (int position = 0; position < n; position++) {
            PartnerEndCardItemView row = rows.get(position);
            if (position < visibleRowCount) {
                FeedItem item;
                int mode;
                if (position == 0) {
                    item = items.get(firstMediumIndex);
                    mode = 1;
                } else if (position == firstMediumIndex) {
                    item = items.get(0);
                    mode = 0;
                } else {
                    item = items.get(position);
                    mode = 0;
                }
                // The mode is set before bind, so the row's colors and layout already match when
                // the item is bound.
                row.setImageMode(mode);
                row.bind(section, item);
                row.setFrom("partner_end_card");
                row.setVisibility(VISIBLE);
            } else {
                row.setVisibility(GONE);
            }
        }
    }

    private void setItems(List<FeedItem> items) {
        // This must run on the UI thread, because it rebinds views.
        ShareUtils.checkUiThread("SimplePostItemList:setItems");
        // The card keeps its own list, so later changes to the caller's list do not reach the
        // rows.
        this.items.clear();
        this.items.addAll(items);
        updateRows();
    }

    private class DividerView extends View {

        private final Paint paint = new Paint();

        public DividerView(Context context) {
            super(context);
            paint.setColor(ContextCompat.getColor(context, R.color.separator));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(BottomSheetUtil.dpToPx(1f, context));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            // Lines are drawn under each visible row except the last, and mode 1 rows are skipped
            // because their image fills the row.
            int n = Math.min(visibleRowCount, rows.size()) - 1;
            for (int i = 0; i < n; i++) {
                PartnerEndCardItemView row = rows.get(i);
                if (row.getImageMode() != 1) {
                    float y = row.getBottom();
                    canvas.drawLine(0, y, w, y, paint);
                }
            }
        }
    }

    private void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    @Override
    public boolean trackImpression(boolean active) {
        // Only a change to active submits the display event; the flag is returned unchanged.
        if (active) {
            UsageEvent event = UsageEvents.createItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display, section, item, null, -1)
                    .set(UsageEvent.CommonEventData.type, "partner_end_card")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.submit();
        }
        return active;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (h > 0) {
            int n = rowCount;
            // The row count is recomputed from the real height, e.g. 900 minus a toolbar of 140,
            // divided by 200, gives 3, and the rows are rebound only when that count changes.
            rowCount = (h - toolbarHeight) / rowHeight;
            if (rowCount != n) {
                updateRows();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
