/*
 * Pager adapter that shows one full-page tile per ConfigSection. Page views are reused:
 * destroyItem returns a view to a ViewRecycler keyed by SectionViewHolder, and instantiateItem
 * takes one back, or inflates and styles a new one when none is free. Each page view carries its
 * holder in its tag, so a reused view skips setup and only rebinds text, image, caption
 * visibility, video icon and click target. The page view is itself the key object returned to the
 * pager.
 */
package flipboard.gui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.android.util.BottomSheetUtil;
import app.android.util.ViewRecycler;

import app.ads2.ImageManager;

import res.DimenRes;
import res.DrawableRes;
import app.res3.IdRes;
import res.LayoutRes;

import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.gui.section.SectionLauncher;

import java.util.List;

public class SectionPagerAdapter extends PagerAdapter {
    Context context;
    private List<ConfigSection> sections;
    private LayoutInflater inflater;
    private ViewRecycler<Class> viewRecycler;

    public SectionPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewRecycler = new ViewRecycler<Class>(1, sections.size());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page goes back to the recycler before it is removed, so a later instantiateItem can
        // reuse it.
        viewRecycler.recycle(SectionViewHolder.class, object);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SectionViewHolder viewHolder;
        // A null result means no recycled page is free, so a new page is inflated and set up.
        View view = viewRecycler.obtain(SectionViewHolder.class, View.class);
        if (view == null) {
            view = inflater.inflate(LayoutRes.section_page, container, false);
            viewHolder = new SectionViewHolder(view);
            // Text sizes, margins, typeface and media sizing are set only when a page is first
            // inflated, since reused views keep them.
            viewHolder.subtitleView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_SP, 16);
            viewHolder.titleView.setTextSizeUnit(TypedValue.COMPLEX_UNIT_SP, 25);

            // The title gets the section margin on both sides and 8 dp at the top.
            int dividerPadding = context.getResources().getDimensionPixelSize(DimenRes.section_page_title_margin);
            int verticalOffset = BottomSheetUtil.dpToPx(context, 8.0f);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.titleView.getLayoutParams();
            layoutParams.setMargins(dividerPadding, verticalOffset, dividerPadding, 0);
            viewHolder.titleView.setLayoutParams(layoutParams);

            viewHolder.titleView.setTypeface(FlipboardManager.requireInstance().getBoldSerifTypeface());

            viewHolder.mediaView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewHolder.mediaView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Storing the holder lets a reused view get its child views back without new lookups.
            view.setTag(viewHolder);
        } else {
            viewHolder = (SectionViewHolder) view.getTag();
        }

        // All per-section data is bound on every call, because a reused view may still show a
        // different section.
        final ConfigSection section = sections.get(position);
        viewHolder.subtitleView.setText(section.subhead);
        viewHolder.titleView.setText(section.getTitle());
        // The caption area is shown when the brick displays either the author or the title, and
        // removed otherwise.
        boolean display = section.brick.showAuthor || section.brick.showTitle;
        viewHolder.captionContainer.setVisibility(display ? View.VISIBLE : View.GONE);

        // The image is cropped to fill the media view, with a placeholder shown until it loads.
        ImageManager.with(context)
                .load(section.brick.getImageURL())
                .centerCrop()
                .placeholder(DrawableRes.image_placeholder)
                .into(viewHolder.mediaView);
        viewHolder.mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image opens the section, passing "spotlight" as the source.
                SectionLauncher.fromContentDrawerItem(section).open(context, "spotlight", null, null);
            }
        });
        viewHolder.mediaView.setTag(section);
        viewHolder.videoIconView.setVisibility(section.videoIcon ? View.VISIBLE: View.GONE);

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself.
        return view == object;
    }

    static class SectionViewHolder {
        FLMediaView mediaView;
        FLStaticTextView titleView;
        FLStaticTextView subtitleView;
        View videoIconView;
        View captionContainer;

        public SectionViewHolder(View view) {
            mediaView = (FLMediaView) view.findViewById(IdRes.section_page_media);
            titleView = (FLStaticTextView) view.findViewById(IdRes.section_page_title);
            subtitleView = (FLStaticTextView) view.findViewById(IdRes.section_page_subtitle);
            videoIconView = view.findViewById(IdRes.section_page_video_icon);
            captionContainer = view.findViewById(IdRes.section_page_caption);
        }
    }
}
