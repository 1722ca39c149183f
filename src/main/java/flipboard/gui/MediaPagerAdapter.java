/*
 * Supplies a ViewPager with one image page per item, and subclasses only say which Image each item
 * shows. The items are copied into the adapter's own list at construction. instantiateItem builds
 * an FLMediaView, loads the image into it and attaches it, and destroyItem detaches it again. The
 * views array tracks attached pages by position.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

import app.res3.ColorRes2;

import app.ads2.ImageManager;

public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    private final List<T> items = new ArrayList<T>();
    private SparseArray<View> views = new SparseArray<View>();

    public MediaPagerAdapter(List<T> items) {
        setItems(items);
    }

    private T getItem(int position) {
        return items.get(position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public abstract Image getImage(T item);

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        T item = getItem(position);
        FLMediaView mediaView = new FLMediaView(container.getContext());
        mediaView.setBackgroundResource(ColorRes2.media_background);
        Image image = getImage(item);
        ImageManager.with(container.getContext()).loadImage(image).intoMediaView(mediaView);
        views.put(position, mediaView);
        container.addView(mediaView);
        return mediaView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key object.
        return view == object;
    }
}
