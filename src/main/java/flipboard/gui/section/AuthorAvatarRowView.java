/*
 * Shows a row of author avatars taken from feed items, with a count label below them. setItems
 * rebuilds the avatar ImageViews from the items, capped at maxItems, and sets the label to how
 * many were added. onMeasure then hides any avatar that does not fit the measured width, and
 * onLayout places the rest left to right. The avatarViews list is shared by these three methods,
 * so it must always match the avatar children currently added to the view.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginLayout;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import app.ads2.ImageManager;
import app.res3.ColorIds;
import res.Colors;
import res.Dimens;
import app.res3.StringRes;
import app.android.util.BottomSheetUtil;
import app.android.util.MessageFormatter;

import java.util.ArrayList;
import java.util.List;

public class AuthorAvatarRowView extends MarginLayout {
    /**
     * Label showing how many avatars setItems added; it is created once and kept across setItems
     * calls.
     */
    private FLStaticTextView countText;
    private List<ImageView> avatarViews;
    private int itemSize;
    private int spacing;
    private int maxItems;

    public AuthorAvatarRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        countText = new FLStaticTextView(context);
        countText.setTextColor(ContextCompat.getColor(context, Colors.avatar_row_text));
        countText.setTextSizeUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelOffset(Dimens.margin_on_image_double);
        addView(countText, layoutParams);

        itemSize = getResources().getDimensionPixelSize(Dimens.source_profile_list_avatar);
        spacing = getResources().getDimensionPixelSize(Dimens.grid_row_item_divider_size);
        // Upper limit on avatars, from screen width; e.g. a 1080 px screen with 96 px avatars and
        // 12 px spacing gives 1080 / 108 = 10, rounded down by integer division.
        maxItems = BottomSheetUtil.getScreenWidth() / (itemSize + spacing);
        avatarViews = new ArrayList<ImageView>(maxItems);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int thisPaddingLeft = getPaddingLeft();
        int thisPaddingTop = getPaddingTop();
        int thisPaddingBottom = getPaddingBottom();

        int h = bottom - top;

        // Inner bottom edge (height minus bottom padding), handed to layoutChild as the lower
        // limit for every child.
        int hi = h - thisPaddingBottom;

        int x;
        int y;

        x = thisPaddingLeft;
        y = thisPaddingTop;
        for (ImageView avatarView : avatarViews) {
            // x advances by the value layoutChild returns, so each avatar starts where the
            // previous one ended.
            x += layoutChild(avatarView, x, y, hi, Gravity.TOP);
        }

        // x and y are reset so the label starts at the left padding, and Gravity.BOTTOM puts it
        // under the avatars instead of after them.
        x = thisPaddingLeft;
        y = thisPaddingTop;
        layoutChild(countText, x, y, hi, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeContent, heightContent, size;

        sizeContent = 0;
        heightContent = 0;

        size = MeasureSpec.getSize(widthMeasureSpec);
        int visibleItemCount = 0;
        if (size > 0) {
            // How many avatars fit in the given width; e.g. 500 px with 96 + 12 px per slot gives
            // 4, so avatars at index 4 and up become GONE.
            visibleItemCount = size / (itemSize + spacing);

            int count = avatarViews.size();
            for (int i = 0; i < count; i++) {
                View v = avatarViews.get(i);
                if (i < visibleItemCount) {
                    v.setVisibility(View.VISIBLE);
                    measureChildView(v, widthMeasureSpec, heightMeasureSpec);
                    sizeContent += measuredWidth(v);
                    heightContent = Math.max(heightContent, measuredHeight(v));
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
        measureChildView(countText, widthMeasureSpec, heightMeasureSpec);
        // Width is the wider of the avatar strip and the label; the height stacks the label under
        // the avatars.
        sizeContent = Math.max(sizeContent, measuredWidth(countText));
        heightContent += measuredHeight(countText);

        setMeasuredDimension(sizeContent, heightContent);
    }

    public void setInverted(boolean inverted) {
        countText.setTextColor(ContextCompat.getColor(getContext(), inverted ? Colors.avatar_row_text_inverted : Colors.avatar_row_text));
    }

    public void setItems(List<FeedItem> items) {
        // Old avatars are removed from the layout and from the list first, so repeated calls don't
        // pile up children.
        for (View avatarView : avatarViews) {
            removeView(avatarView);
        }
        avatarViews.clear();

        int count = items.size();
        int remaining = maxItems;
        for (int i = 0; i < count; i++) {
            // Stops once maxItems avatars exist; items that don't qualify do not use up a slot.
            if (remaining <= 0) {
                break;
            }
            FeedItem item = items.get(i);
            // An avatar is added only for a status item with a valid author image URL and a
            // non-null author section link.
            if (item.isStatus() && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                final FeedSectionLink link = item.getAuthorSectionLink();
                if (link != null) {
                    ImageView imageView = new ImageView(getContext());
                    MarginLayoutParams layoutParams = new MarginLayoutParams(itemSize, itemSize);
                    // maxItems - remaining is how many avatars were already added, so every avatar
                    // except the first gets a left margin of spacing.
                    if ((maxItems - remaining) > 0) {
                        layoutParams.leftMargin = spacing;
                    }

                    ImageManager.with(getContext())
                            .asBitmap()
                            .placeholder(ColorIds.avatar_placeholder)
                            .load(item.getAuthorImage())
                            .into(imageView);
                    addView(imageView, layoutParams);
                    avatarViews.add(imageView);
                    remaining--;
                    // Tapping an avatar opens that author's section, with "layout" passed as the
                    // source.
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SectionLauncher.fromSectionLink(link).open(getContext(), "layout");
                        }
                    });
                }
            }
        }
        // The label shows the number of avatars added, not the number of items; e.g. with maxItems
        // 10 and 3 qualifying items it is formatted with 3.
        countText.setText(MessageFormatter.format(getResources().getString(StringRes.author_count_format), maxItems - remaining));
    }
}
