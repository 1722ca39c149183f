/*
 * Shows, as stacked rows, the items that refer to a given feed item, each row holding an avatar,
 * author, a time-and-activity line and text. bind inflates one ListItemRow per referring item
 * whose original has text. onMeasure then cuts text lines from the rows with the most lines until
 * the rows fit, and spreads any leftover height as extra spacing that onLayout applies. Each row
 * observes its item's primary item: it registers in setItem, unregisters on detach, and refreshes
 * its meta line when commentary changes.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.gui.ActivityCountsText;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import app.ads2.DebugLogger;
import app.ads2.ImageManager;
import app.ads2.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays the items that refer to a FeedItem as a list of rows.
 */
public class ListItemView extends ViewGroup implements ItemView {
    /**
     * Kept so rows added by a later bind receive the same listener as rows that already existed
     * when it was set.
     */
    private View.OnClickListener clickListener;
    /**
     * Written by onMeasure and read by onLayout. It keeps its previous value, initially 0,
     * whenever the leftover height is not above one gutter.
     */
    private int rowSpacing;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public void setActionClickListener(int type, OnClickListener listener) {
    }

    public boolean hasCustomLayout() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    public boolean supportsStyle(int style) {
        return false;
    }

    @Override
    public void bind(Section tocSection, Section section, final FeedItem item) {
        // Rows are appended to any existing children. Each row gets the stored click listener, if
        // any.
        for (FeedItem referredItem : item.getReferredByItems()) {
            ListItemRow row = (ListItemRow) View.inflate(getContext(), Layouts.item_list_row, null);

            if (clickListener != null) {
                row.setOnClickListener(clickListener);
            }

            FeedItem currentItem = referredItem.findOriginal();
            // Only an original item with non-empty plain text or excerpt gets a row. Otherwise the
            // referring id and the section's remote id are logged and the inflated row is dropped.
            if (currentItem.getPlainText() != null && currentItem.getPlainText().length() > 0
                    || currentItem.getStrippedExcerptText() != null && currentItem.getStrippedExcerptText().length() > 0) {

                row.setItem(currentItem);
                addView(row);
            } else {
                DebugLogger.mainLogger.error("Got invalid status item from server: %s in feed %s", referredItem.getId(), section.getRemoteId());
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = getResources().getDimensionPixelSize(Dimens.gutter);
        // Extra spacing also sits above the first row. Example: rowSpacing 20, gutter 16, rows 100
        // and 80 tall, no padding: rows span 20..120 and 156..236.
        int top = getPaddingTop() + rowSpacing;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + padding + rowSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int spacing = getResources().getDimensionPixelSize(Dimens.gutter);
        int desiredWidth = width - getPaddingLeft() - getPaddingRight();
        int desiredHeight = height - getPaddingTop() - getPaddingBottom();

        // Measure each row and sum up their heights
        int totalHeight = 0;
        // Each row may take up to twice the height divided by the row count; max(1, …) avoids
        // division by zero with no rows. Example: height 600, 3 rows gives 400.
        int maxHeightDesired = height * 2 / Math.max(1, getChildCount());
        List<ListItemRow> rows = new ArrayList<ListItemRow>();

        for (int i = 0; i < getChildCount(); i++) {
            ListItemRow child = (ListItemRow) getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxHeightDesired, MeasureSpec.AT_MOST));

            totalHeight += child.getMeasuredHeight();
            if (i > 0) {
                // One gutter is counted between rows but not before the first.
                totalHeight += spacing;
            }
            rows.add(child);
        }

        /*
         * If we are going over our max size, reduce lines heuristically.
         */
        if (totalHeight > desiredHeight) {
            // compareTo sorts by descending line count, so rows.get(0) has the most lines.
            Collections.sort(rows);

            int heightToReduce = totalHeight - desiredHeight;
            // The number of lines to cut is estimated with the first row's line height. Example:
            // 50 px over and 20 px lines gives ceil(2.5) = 3.
            int numToReduce = (int) Math.ceil(((float) heightToReduce) / rows.get(0).textView.getLineHeight());

            // Each pass cuts one line from each leading row sharing the current top count,
            // stopping when enough lines are cut or the top count is 1. Example: counts 5, 5, 3
            // with 3 to cut: the first pass makes both 5s into 4, the second makes the first 4
            // into 3. The list is not re-sorted between passes.
            while (numToReduce > 0) {
                int lineCountToReduce = rows.get(0).getLineCount();
                if (lineCountToReduce <= 1) {
                    break;
                }

                int i = 0;
                while (i < rows.size() && numToReduce > 0 && rows.get(i).getLineCount() == lineCountToReduce) {
                    rows.get(i).setLineCount(lineCountToReduce - 1);
                    numToReduce--;
                    i++;
                }
            }

            // Rows are re-measured under their new line limits. Each row is capped by the smaller
            // of the per-row maximum and the height still unused, which shrinks after each row,
            // floored at 0, so it ends as the leftover.
            for (int i = 0; i < getChildCount(); i++) {
                ListItemRow child = (ListItemRow) getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(Math.min(maxHeightDesired, desiredHeight), MeasureSpec.AT_MOST));

                desiredHeight = Math.max(0, desiredHeight - child.getMeasuredHeight() - spacing);
            }
        } else {
            desiredHeight = desiredHeight - totalHeight;
        }

        // Leftover height is split into one more gap than there are rows and capped at three
        // gutters. Example: leftover 200, 3 rows, gutter 16: 200/4 = 50, capped to 48.
        if (desiredHeight > spacing) {
            rowSpacing = desiredHeight / (getChildCount() + 1);
            rowSpacing = Math.min(rowSpacing, spacing * 3);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        // Applies to this view and all current rows. Rows added later get it in bind.
        super.setOnClickListener(l);
        this.clickListener = l;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    /**
     * One row: avatar on the left, author and right-aligned meta line on top, text below. Its
     * ordering by descending line count drives the parent's sort.
     */
    public static class ListItemRow extends ViewGroup implements FeedItem.CommentaryChangedObserver, Comparable<ListItemRow> {
        private ImageView avatarView;
        private FLStaticTextView authorView;
        private FLStaticTextView dateView;
        /**
         * Package-visible because the parent reads its line height and line count.
         */
        FLStaticTextView textView;

        private FeedItem item;

        public ListItemRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public int compareTo(ListItemRow another) {
            return another.getLineCount() - getLineCount();
        }

        void updateMeta() {
            // The creation time is multiplied by 1000L, as seconds turned into milliseconds, in
            // long arithmetic.
            final CharSequence timeAgoString = TimeFormatter.formatTimeAgo(getContext(), item.getDateCreated() * 1000L);
            final String metaText;
            final String activityCountsText = ActivityCountsText.getActivityCountsText(getContext(), item.getPrimaryItem());

            // Shows "time · counts", or the time alone when the counts text is empty.
            if (activityCountsText.length() > 0) {
                metaText = timeAgoString + " \u00b7 " + activityCountsText;
            } else {
                metaText = timeAgoString.toString();
            }

            dateView.setText(metaText);
        }

        int getLineCount() {
            // Capped by max lines, so lowering the limit with setLineCount lowers the reported
            // count at once, which the parent's cutting loop relies on to move to the next pass.
            return Math.min(textView.getMaxLines(), textView.getLineCount());
        }

        @Override
        public void onCommentaryChanged(FeedItem item) {
            // The meta refresh is posted through FlipboardManager rather than run inside the
            // observer callback.
            FlipboardManager.requireInstance().postRunnable(new Runnable() {
                @Override
                public void run() {
                    updateMeta();
                }
            });
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (item != null) {
                // Pairs with the addObserver call in setItem.
                item.getPrimaryItem().removeObserver(this);
            }
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ((Activity) getContext()).registerForContextMenu(this);
            avatarView = (ImageView) findViewById(Ids.author_avatar);
            authorView = (FLStaticTextView) findViewById(Ids.author);
            dateView = (FLStaticTextView) findViewById(Ids.date);
            textView = (FLStaticTextView) findViewById(Ids.text);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int spacing = getResources().getDimensionPixelSize(Dimens.gutter);
            int top = getPaddingTop();
            int left = getPaddingLeft();

            avatarView.layout(left, top, left + avatarView.getMeasuredWidth(), top + avatarView.getMeasuredHeight());
            left += avatarView.getMeasuredWidth() + spacing;

            authorView.layout(left, top, left + authorView.getMeasuredWidth(), top + authorView.getMeasuredHeight());
            // The meta line is right-aligned to the row's right padding on the same top line as
            // the author.
            dateView.layout(width - getPaddingRight() - dateView.getMeasuredWidth(), top,
                    width - getPaddingRight(), top + dateView.getMeasuredHeight());
            top += authorView.getMeasuredHeight();

            textView.layout(left, top, left + textView.getMeasuredWidth(), top + textView.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int spacing = getResources().getDimensionPixelSize(Dimens.gutter);
            int desiredWidth = width - getPaddingLeft() - getPaddingRight();
            int desiredHeight = height - getPaddingTop() - getPaddingBottom();

            // The avatar takes exactly its layout-param width and height, so these must be fixed
            // pixel sizes.
            avatarView.measure(MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(avatarView.getLayoutParams().height, MeasureSpec.EXACTLY));
            desiredWidth = Math.max(0, desiredWidth - avatarView.getMeasuredWidth() - spacing);

            // Make sure that one status element doesn't take the whole row, causing the other to go multiline
            authorView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));

            dateView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));

            int totalWidth = authorView.getMeasuredWidth() + dateView.getMeasuredWidth();
            int availableWidth = desiredWidth - spacing;
            // When author plus meta plus a gutter overflow, the narrower side keeps its width and
            // the other gets the rest; if both exceed half, each gets half. Example: width 316,
            // gutter 16 gives 300 available and 150 per half; author 200 and meta 120 leave the
            // author 180.
            if (totalWidth > availableWidth) {
                int maxSize = availableWidth / 2;
                if (authorView.getMeasuredWidth() < maxSize) {
                    dateView.measure(MeasureSpec.makeMeasureSpec(desiredWidth - authorView.getMeasuredWidth() - spacing, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));
                } else if (dateView.getMeasuredWidth() < maxSize) {
                    authorView.measure(MeasureSpec.makeMeasureSpec(desiredWidth - dateView.getMeasuredWidth() - spacing, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));
                } else {
                    authorView.measure(MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));
                    dateView.measure(MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));
                }
            }

            desiredHeight = Math.max(0, desiredHeight - authorView.getMeasuredHeight());
            textView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.AT_MOST));

            desiredHeight = Math.max(0, desiredHeight - textView.getMeasuredHeight());
            // Reports the given height minus what went unused. Example: height 400, no padding,
            // author 30, text 90 leaves 280 unused, so the row is 120 tall.
            setMeasuredDimension(width, height - desiredHeight);
        }

        public void setItem(FeedItem item) {
            this.item = item;
            // Observes the primary item, not the item itself, so commentary changes on it refresh
            // the meta line.
            this.item.getPrimaryItem().addObserver(this);
            setTag(item);

            String text = item.getPlainText();
            if (text == null) {
                // Falls back to the excerpt only when the plain text is null.
                text = item.getStrippedExcerptText();
            }
            textView.setText(text);

            // The avatar is loaded circle-cropped only when the author image has a valid URL;
            // otherwise the placeholder is set directly.
            if (item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                ImageManager.with(getContext())
                        .circleCrop()
                        .placeholder(Drawables.placeholder_avatar)
                        .load(item.getAuthorImage())
                        .into(avatarView);
            } else {
                avatarView.setImageResource(Drawables.placeholder_avatar);
            }

            authorView.setText(item.getAuthorDisplayName());
            updateMeta();
        }

        void setLineCount(int lineCount) {
            // Takes effect at the next measure, which the parent runs right after cutting lines.
            textView.setMaxLines(lineCount);
        }
    }
}
