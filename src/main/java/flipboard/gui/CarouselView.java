package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import res.R;

/**
 * A horizontally paged carousel under a title header; its pages are built by a {@link CarouselAdapter}.
 */
public class CarouselView extends LinearLayout {

    /**
     * Builds the page views of a carousel.
     */
    public interface CarouselAdapter<T> {
        default int getItemViewType(T item, int position) {
            return 0;
        }

        default boolean isPagingLocked() {
            return false;
        }

        default View createPageView(T item, int position, View convertView, ViewGroup parent) {
            return getTileView(item, position, convertView, parent);
        }

        default int getItemSpan(T item, int index) {
            return 0;
        }

        default View getTileView(T item, int index, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * A page view that wants to know its size and how far it is scrolled out of view.
     */
    public interface CarouselPageListener {
        void setPageSize(int width, int height);

        void applyScrollAlpha(float pagePositionOffset);
    }

    private final LinearLayout headerView;
    private final TextView titleView;
    private final TextView adLabelView;
    private final ImageView arrowHintView;
    private final SyncedViewPager pager;
    private final List<Object> items = new ArrayList<>();
    private final SparseArray<View> pageViews = new SparseArray<>();
    private final SparseArray<List<View>> recycledViews = new SparseArray<>();
    private CarouselAdapter viewAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        headerView = new LinearLayout(context);
        headerView.setOrientation(HORIZONTAL);
        headerView.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setSingleLine();
        headerView.addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        adLabelView = new TextView(context);
        adLabelView.setText(R.string.sponsored_slug);
        adLabelView.setVisibility(GONE);
        headerView.addView(adLabelView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        arrowHintView = new ImageView(context);
        arrowHintView.setImageResource(R.drawable.exo_ic_chevron_right);
        arrowHintView.setVisibility(GONE);
        headerView.addView(arrowHintView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(headerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pager = new SyncedViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return !isPagingLocked() && super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return !isPagingLocked() && super.onTouchEvent(ev);
            }
        };
        pager.setAdapter(new CarouselPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                applyScrollAlpha(pageViews.get(position), positionOffset);
                applyScrollAlpha(pageViews.get(position + 1), positionOffset - 1f);
            }

            @Override
            public void onPageSelected(int position) {
                arrowHintView.setVisibility(GONE);
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private boolean isPagingLocked() {
        return viewAdapter != null && viewAdapter.isPagingLocked();
    }

    private static void applyScrollAlpha(View page, float offset) {
        if (page instanceof CarouselPageListener) {
            ((CarouselPageListener) page).applyScrollAlpha(offset);
        }
    }

    public void setViewAdapter(CarouselAdapter<?> adapter) {
        viewAdapter = adapter;
        refresh(false);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public void setItems(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        refresh(false);
    }

    /**
     * Rebuilds every page from the adapter; the current page is kept when {@code keepCurrentPage} is set.
     */
    public void refresh(boolean keepCurrentPage) {
        int current = pager.getCurrentItem();
        pageViews.clear();
        recycledViews.clear();
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(keepCurrentPage ? Math.min(current, Math.max(items.size() - 1, 0)) : 0, false);
    }

    public void showArrowHint() {
        arrowHintView.setVisibility(items.size() > 1 ? VISIBLE : GONE);
    }

    public void bindHeader(Section section, FeedItem item) {
        CharSequence title = item != null ? item.getTitle() : null;
        if (title == null || title.length() == 0) {
            title = section != null ? section.getDisplayTitle() : null;
        }
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
        adLabelView.setVisibility(GONE);
    }

    public void markAsAd() {
        adLabelView.setVisibility(VISIBLE);
    }

    public int getHeaderHeight() {
        return headerView.getVisibility() == GONE ? 0 : headerView.getMeasuredHeight();
    }

    public View getPageView(int position) {
        return pageViews.get(position);
    }

    public int getViewCount() {
        return pageViews.size();
    }

    /** Whether {@code position} holds an item of this carousel. */
    public boolean isFilled(int position) {
        return position >= 0 && position < items.size() && items.get(position) != null;
    }

    /**
     * Keeps this carousel's pager and {@code other} on the same page.
     */
    public void syncWithPager(SyncedViewPager other) {
        pager.setViewPager(other);
        other.setViewPager(pager);
        pager.setSyncEnabled(true);
        other.setSyncEnabled(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < pageViews.size(); i++) {
            View page = pageViews.valueAt(i);
            if (page instanceof CarouselPageListener) {
                ((CarouselPageListener) page).setPageSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
            }
        }
    }

    private class CarouselPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewAdapter == null ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object item = items.get(position);
            int type = viewAdapter.getItemViewType(item, position);
            List<View> pool = recycledViews.get(type);
            View convertView = pool == null || pool.isEmpty() ? null : pool.remove(pool.size() - 1);
            View page = viewAdapter.createPageView(item, position, convertView, container);
            page.setTag(R.id.sponsored, type);
            if (page instanceof CarouselPageListener) {
                ((CarouselPageListener) page).setPageSize(pager.getWidth(), pager.getHeight());
            }
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            pageViews.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View page = (View) object;
            container.removeView(page);
            if (pageViews.get(position) == page) {
                pageViews.remove(position);
            }
            Object type = page.getTag(R.id.sponsored);
            if (type instanceof Integer) {
                List<View> pool = recycledViews.get((Integer) type);
                if (pool == null) {
                    pool = new ArrayList<>();
                    recycledViews.put((Integer) type, pool);
                }
                pool.add(page);
            }
        }
    }
}
