/*
 * Builds a horizontally scrollable row of equal-width text tabs from a TabPagerAdapter and keeps
 * it in step with a ViewPager both ways. A tap sets the pager's page. The pager's page-selected
 * callback marks that tab selected, recolours the underline and scrolls the tab toward the centre.
 * setupTabs must run before any selection, because selectTab reads the adapter that setupTabs
 * stores. The inner strip keeps the selected index and the paint, and draws the underline itself.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import adapters.TabPagerAdapter;

/**
 * A row of tabs for the pages of a {@link ViewPager}, underlining the selected tab in its colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_HEIGHT_DIPS = 3;

    private final TabStrip tabStrip;
    private TabPagerAdapter adapter;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to at least this view's width. With few tabs,
        // the weight-1 tabs then share the full width instead of bunching at the left.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Makes one tab for each page of the adapter and selects the tab at selectedPosition. */
    public void setupTabs(int selectedPosition, final ViewPager viewPager, TabPagerAdapter adapter) {
        this.adapter = adapter;
        // Removes tabs from any earlier setup, so calling this again rebuilds the row rather than
        // appending to it.
        tabStrip.removeAllViews();
        int padding = dipsToPixels(TAB_PADDING_DIPS);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Copied into a final local so each listener keeps its own index rather than the loop
            // variable.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        viewPager.setCurrentItem(selectedPosition);
        // The first selection is also applied directly, because setting the pager to the page it
        // is already on need not fire onPageSelected.
        selectTab(selectedPosition);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // getTabColor gives a colour resource id, and 0 means no colour. Passing colour 0 to the
        // strip makes it skip the underline.
        int colorRes = adapter.getTabColor(position);
        tabStrip.setIndicator(position, colorRes != 0 ? ContextCompat.getColor(getContext(), colorRes) : 0);
        View selected = tabStrip.getChildAt(position);
        if (selected != null) {
            // Scrolls so the tab's centre lines up with this view's centre. For example, a tab at
            // left 500 that is 200 wide, in a 600-wide view, gives 500 - (600 - 200) / 2 = 300.
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
    }

    private int dipsToPixels(int dips) {
        // Converts density-independent pixels to whole pixels, truncating; for example, 16 dp at
        // density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    /** The tabs laid out in a row, drawing the indicator under the selected one. */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default. Clearing this flag lets the underline in
            // onDraw be drawn.
            setWillNotDraw(false);
            indicatorHeight = dipsToPixels(INDICATOR_HEIGHT_DIPS);
        }

        void setIndicator(int position, int color) {
            selectedPosition = position;
            indicatorPaint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // Colour 0 doubles as "no indicator". A position with no child, such as after the tabs
            // were cleared, draws nothing.
            if (selected != null && indicatorPaint.getColor() != 0) {
                // The bar spans the selected tab's left to right edges, across the bottom
                // indicatorHeight pixels of the strip.
                canvas.drawRect(selected.getLeft(), getHeight() - indicatorHeight, selected.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
