/*
 * Shows a one-line attribution for a feed item: a price, an author or section link text, or a
 * topic tag, plus an overflow menu icon and a quality badge. init inflates the layout and reads
 * the compact attribute, which bindItem passes on when building the link text. setInverted stores
 * the flag, recolors the text and icons and, unless touch feedback is disabled, swaps the
 * background.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.android.util.AndroidExtensionsKt;
import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import app.ads2.ShareUtils;
import app.res3.ColorIds;
import app.res3.ColorRes;
import app.res3.ColorRes2;
import app.res3.DrawableIds;
import app.res3.IdRes;
import app.res3.StringIds;
import app.res3.StyleableIds;

public class AttributionSmall extends LinearLayout implements AttributionView {
    private FLTextView authorText;
    private TopicTagView topicTagView;
    private FLChameleonImageView shareIcon;
    private boolean inverted;
    private boolean touchFeedbackDisabled;
    /**
     * Read from the compact styleable attribute in init, defaulting to false, and passed to
     * buildSectionLinkText.
     */
    private boolean compact = false;

    /**
     * "author" shows the section link text; any other value shows the topic tag instead. The field
     * is package-private, so code in this package can switch it.
     */
    String attributionMode = "author";

    public AttributionSmall(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defaultAttribute) {
        // Sets 2 dp of top and bottom padding, start padding from a dimension resource, and no end
        // padding.
        int verticalPaddingMargin = BottomSheetUtil.dpToPx(getContext(), 2.0f);
        int paddingLeft = getResources().getDimensionPixelSize(DrawableIds.attributionSmallPaddingStart);
        setPaddingRelative(paddingLeft, verticalPaddingMargin, 0, verticalPaddingMargin);

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(StringIds.attributionSmall, this);
        authorText = findViewById(IdRes.attributionAuthor);
        topicTagView = findViewById(IdRes.attributionTopic);
        shareIcon = findViewById(IdRes.attributionMenu);

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.attributionSmall);
        // getBoolean falls back to the current compact value when the attribute is absent. recycle
        // frees the array and must come after the read.
        compact = typedArray.getBoolean(StyleableIds.attributionSmallCompact, compact);
        typedArray.recycle();
    }

    private void updateShareIconInverted(boolean inverted) {
        // Reuses the liked-state tint to show the inverted look, with the visited flag always
        // false.
        ShareUtils.setLikedState(shareIcon, inverted, false);
    }

    public View findChildView(int id) {
        // Always returns null, whatever the id.
        return null;
    }

    /**
     * INVISIBLE counts as no content here, even though such a view still takes up space.
     */
    public boolean hasVisibleContent() {
        return authorText.getVisibility() == VISIBLE || topicTagView.getVisibility() == VISIBLE
                || shareIcon.getVisibility() == VISIBLE;

    }

    @Override
    public void bindItem(final Section section, final FeedItem feedItem) {
        setTag(feedItem);
        final String itemPrice = feedItem.getItemPrice();
        // A non-empty price takes precedence over both the author and the topic modes.
        if (!TextUtils.isEmpty(itemPrice)) {
            authorText.setVisibility(VISIBLE);
            authorText.setText(itemPrice);
            topicTagView.setVisibility(GONE);
        } else if (attributionMode.equals("author")) {
            CharSequence text = SectionCoverUtil.buildSectionLinkText(getContext(), section, feedItem, 0, compact, false, false);
            if (!CommonUtils.isEmpty(text)) {
                authorText.setVisibility(VISIBLE);
                authorText.setText(text);
            } else {
                // INVISIBLE rather than GONE, so the text keeps its space in the row.
                authorText.setVisibility(INVISIBLE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            // In topic mode the author text is made INVISIBLE and the tag shows only for a topic
            // with a non-empty title.
            authorText.setVisibility(INVISIBLE);
            final FeedSectionLink topic = feedItem.getTopicSectionLink();
            if (topic != null && !TextUtils.isEmpty(topic.title)) {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.bindTopic(section, feedItem, topic);
            } else {
                topicTagView.setVisibility(GONE);
            }
        }

        // The overflow icon needs an item id, a shareable link and a device that is not a phone.
        // Otherwise the listener is cleared, so no handler from an earlier bind stays attached.
        if (feedItem.getId() != null && feedItem.getCanShareLink()
                && FlipboardManager.requireInstance().isNotPhone()) {
            shareIcon.setVisibility(VISIBLE);
            updateShareIconInverted(inverted);
            shareIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View anchor) {
                    // Expects the context to be a FlipboardActivity; the cast throws otherwise.
                    FlipboardActivity fa = (FlipboardActivity) getContext();
                    FeedItemLessLikeThisOptions.showItemOverflowMenu(fa, anchor, feedItem, section, null, null, 0, true, true, true, false, false);
                }
            });
        } else {
            shareIcon.setVisibility(GONE);
            shareIcon.setOnClickListener(null);
        }

        Drawable drawable = null;
        // Only a "high" content quality gets the badge. Passing null otherwise removes a badge
        // left from an earlier bind.
        if ("high".equals(feedItem.getContentQuality())) {
            drawable = ContextCompat.getDrawable(getContext(), ColorIds.highQualityBadge);
        }
        authorText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void setInverted(boolean inverted) {
        // Stores the flag so that a later bindItem gives the share icon the same tint.
        this.inverted = inverted;
        topicTagView.setInverted(inverted);
        updateShareIconInverted(inverted);
        Context context = getContext();
        int textColor = inverted ? AndroidExtensionsKt.getColorCompat(context, ColorRes2.textAccent) : AndroidExtensionsKt.getThemeDataValue(context, ColorRes.textPrimary);
        authorText.setTextColor(textColor);

        // When touch feedback is disabled, the background set here is skipped but any existing
        // background is left in place.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? ColorIds.touchFeedbackInverted : ColorIds.touchFeedback);
        }
    }

    /**
     * This only takes effect on the next setInverted call, which is where the flag is read.
     */
    public void setTouchFeedbackDisabled(boolean disabled) {
        touchFeedbackDisabled = disabled;
    }
}
