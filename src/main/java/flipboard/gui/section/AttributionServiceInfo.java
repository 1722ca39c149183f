/*
 * Builds and hand-lays-out the attribution block of a feed item: a reason header, an author avatar
 * and name or a row of referrer avatars, a service icon, a subtitle, body text, an original-author
 * row, and like, comment and share buttons. bindItem decides what is visible and adds the buttons
 * and the referrer row as new children. onMeasure sums the heights of the visible parts and
 * onLayout places them top to bottom, so both must agree on which views count. Fields from the
 * base view (item, primaryItem, section, buttons, inverted, padding, spacing) carry state between
 * binding, recoloring and layout.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.android.util.AndroidExtensionsKt;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;
import app.ads2.ImageManager;
import app.ads2.SocialHelper;
import app.res3.ColorIds;
import app.res3.ColorRes;
import app.res3.ColorRes2;
import app.res3.DrawableIds;
import app.res3.IdRes;
import app.res3.StringIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Layout for the attribution info of a feed item.
 */

@Deprecated
public class AttributionServiceInfo extends AttributionBaseView {

    private ImageView authorIcon;
    private FLStaticTextView authorName;

    private FLTextView headerText;

    /**
     * Set to true by updateTextColors when the primary item is a Flipboard item, and never reset
     * here. bindItem reads it to hide the avatar in single-author sections.
     */
    private boolean flipboardItem;

    /**
     * Non-null only when bindItem shows a separate original-author row. While it is set, the body
     * text stays hidden.
     */
    private FeedItem originalItem;

    /**
     * Created and added only when at least two referrers qualify. Measure and layout skip it while
     * it is null.
     */
    private AuthorAvatarRowView referredByView;

    private FLTextView bodyText;
    private FLTextView subtitleText;

    /**
     * The original-author icon and name, kept as one row that onLayout passes to layoutRow.
     */
    private List<View> attributionViews;
    /**
     * When true, the block shows the full linkified body, leaves out the comment button and the
     * original-author row, and tapping the block no longer opens comments.
     */
    boolean showFullText;

    public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outside the layout editor the context must be a FlipboardActivity, or this cast throws.
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        buttons = new ArrayList<>();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showFullText) {
                    return;
                }
                // Tapping anywhere on the block opens the comments for the primary item, with the
                // final flag set to false; the comment button passes true.
                SocialHelper.openComments(primaryItem, section, activity, "layout_button", false);
            }
        });
    }

    /**
     * Counts referrers that are status items with an author section link and an author image with
     * a valid URL. It returns true as soon as a second one is found. An item with no referrers
     * returns false. For example, three referrers where only the first and third qualify return
     * true at the third.
     */
    private static boolean hasMultipleStatusAuthors(FeedItem feedItem) {
        if (feedItem.hasReferredByItems()) {
            int count = 0;
            for (int i = 0, size = feedItem.getReferredByItems().size(); i < size; i++) {
                FeedItem item = feedItem.getReferredByItems().get(i);
                if (item.isStatus() && item.getAuthorSectionLink() != null && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                    count++;
                }
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the item and section, then fills the views in a fixed order: the header, then either
     * the referrer row or a single author, then buttons, commentary, body and subtitle, and last
     * the visibility tweaks that compare text set earlier. The buttons and the referrer row are
     * inflated and added here, not looked up from the layout.
     */
    @Override
    public void bindItem(Section section, FeedItem feedItem) {
        item = feedItem;
        this.section = section;
        setTag(feedItem);
        primaryItem = feedItem.getPrimaryItem();

        // The accent color when inverted, otherwise the theme's primary text color. It is reused
        // for header links, the linkified body and, unless full text is shown, the magazine
        // subtitle.
        int colorTextAttribution = inverted ? ContextCompat.getColor(getContext(), ColorRes2.textAccent) :
                AndroidExtensionsKt.getThemeDataValue(getContext(), ColorRes.textPrimary);
        CharSequence headerCharSequence = SectionCoverUtil.getReasonText(feedItem, section, "sectionLink", colorTextAttribution);
        if (TextUtils.isEmpty(headerCharSequence)) {
            headerText.setVisibility(GONE);
        } else {
            headerText.setVisibility(VISIBLE);
            headerText.setText(headerCharSequence);
        }

        // An item without a service item gets no author block unless full text is shown. Only the
        // avatar is hidden; the header set above stays.
        if (!feedItem.hasServiceItem() && !showFullText) {
            avatarView.setVisibility(GONE);
            return;
        }

        final FeedItem originalItem = primaryItem.findOriginal();
        // The config for the primary item's social service. The share button and the service icon
        // below depend on it.
        ConfigService service = FlipboardManager.requireInstance().getConfigService(primaryItem.socialServiceName());

        // With two or more qualifying referrers, a row of their avatars replaces the single
        // avatar.
        if (hasMultipleStatusAuthors(feedItem)) {
            referredByView = new AuthorAvatarRowView(getContext());
            referredByView.setItems(feedItem.getReferredByItems());
            addView(referredByView);
            avatarView.setVisibility(GONE);
        } else {
            authorTextView.setVisibility(VISIBLE);

            final FeedSectionLink authorLink = feedItem.getAuthorSectionLink();
            // The item's own author link is used only when the item is its own primary item.
            // Otherwise the primary item's author and its service icon are shown.
            if (feedItem == primaryItem && authorLink != null) {
                // Show the author of this item.
                authorTextView.setText(authorLink.title);

                if (authorLink.image != null) {
                    avatarView.setVisibility(VISIBLE);
                    ImageManager.with(activity).circleCrop().loadImage(authorLink.image).into(avatarView);
                } else {
                    avatarView.setVisibility(GONE);
                }
                serviceIconView.setVisibility(GONE);
            } else {
                // Show the original author and service info.
                boolean isFlipboardAuthor = (primaryItem.getService() != null && primaryItem.getService().equals("flipboard"));
                // The original-author row appears only when findOriginal returned a different
                // object than the primary item, the service is not flipboard, and full text is
                // off. Setting this.originalItem here also suppresses the body text further down.
                if (!showFullText && originalItem != primaryItem && !isFlipboardAuthor) {
                    this.originalItem = originalItem;
                    String fullName = originalItem.getAuthorDisplayName();
                    if (!TextUtils.isEmpty(fullName)) {
                        authorName.setVisibility(VISIBLE);
                        authorIcon.setVisibility(VISIBLE);
                        authorName.setText(fullName);
                    } else {
                        authorName.setVisibility(View.GONE);
                        authorIcon.setVisibility(View.GONE);
                    }
                    // onLayout places these two side by side as one row when both are visible.
                    attributionViews = Arrays.asList((View) authorIcon, (View) authorName);
                    service = FlipboardManager.requireInstance().getConfigService(primaryItem.socialServiceName());
                }

                // Falls back to the default avatar when the primary item has no author image.
                if (primaryItem.getAuthorImage() != null && primaryItem.getAuthorImage().getImage() != null) {
                    ImageManager.with(activity).circleCrop().load(primaryItem.getAuthorImage().getImage()).placeholder(ColorIds.avatarDefault).into(avatarView);
                } else {
                    avatarView.setImageResource(ColorIds.avatarDefault);
                }
                authorTextView.setText(primaryItem.getAuthorDisplayName());

                // The service icon needs a known service other than googlereader or flipboard, and
                // a config with an icon32URL; in every other case it is hidden.
                if (primaryItem.getService() != null && !primaryItem.getService().equals("googlereader") && !isFlipboardAuthor && service != null && service.icon32URL != null) {
                    ImageManager.with(getContext()).load(service.icon32URL).intoMediaView(serviceIconView);
                    serviceIconView.setVisibility(VISIBLE);
                } else {
                    serviceIconView.setVisibility(GONE);
                }
            }

            FeedSectionLink authorSectionLink = primaryItem.getAuthorSectionLink();
            // Tapping the avatar opens the author's section only when the link has a remote id.
            // Otherwise no listener is set here.
            if (authorSectionLink != null && authorSectionLink.remoteid != null) {
                avatarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SectionLauncher.fromSectionLink(authorSectionLink).open(getContext(), "layout");
                    }
                });
            }

            // The like button is shown only for a user that is not local-only and an item that can
            // be liked. After toggling, it reruns updateTextColors.
            if (!FlipboardManager.requireInstance().getCurrentUser().isLocalOnly() && primaryItem.getCanLike()) {
                likeButton = (AttributionButtonWithText) inflate(activity, StringIds.attributionButton, null);
                likeButton.setId(IdRes.attributionLike);
                addView(likeButton);
                buttons.add(likeButton);
                likeButton.setTag(primaryItem);
                likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHelper.toggleLike(item, activity, section, "layout");
                        updateTextColors();
                    }
                });
            }
            // The comment button needs an item that accepts replies and is left out in full-text
            // mode.
            if (primaryItem.getCanReply() && !showFullText) {
                commentButton = (AttributionButtonWithText) inflate(activity, StringIds.attributionButton, null);
                commentButton.setId(IdRes.attributionComment);
                addView(commentButton);
                buttons.add(commentButton);
                commentButton.setTag(feedItem);
                commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHelper.openComments(primaryItem, section, activity, "layout_button", true);
                    }
                });
            }
            // Whether sharing is offered depends on the service config resolved above.
            if (primaryItem.canShare(service)) {
                shareButton = (AttributionButtonWithText) inflate(activity, StringIds.attributionButton, null);
                shareButton.setId(IdRes.attributionShare);
                addView(shareButton);
                buttons.add(shareButton);
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes "social_card" as the source when full text is shown and "layout"
                        // otherwise.
                        SocialHelper.shareWithService(activity, section, feedItem, showFullText ? "social_card" : "layout");
                    }
                });
            }

            // Commentary is bound only when the primary item can be replied to or liked.
            if (primaryItem.getCanReply() || primaryItem.getCanLike()) {
                bindCommentary(primaryItem.getCommentary());
            }

            String text = primaryItem.getPlainText();
            // The body shows only when the caption is not hidden, no original-author row was set
            // up, and the plain text is non-empty.
            if (!feedItem.getHideCaptionInAttribution() && this.originalItem == null &&
                    (text != null && text.length() > 0)) {
                if (showFullText) {
                    // show the full text
                    bodyText.setMaxLines(100000);
                    // Full text lifts the line limit and turns the item's section links inside the
                    // text into spans colored with the attribution color.
                    CharSequence linkedText = FLTextUtil.linkifyString(text, primaryItem.getSectionLinks(), section, feedItem.getFlintAd(), "sectionLink", colorTextAttribution, null);
                    bodyText.setText(linkedText);
                } else {
                    bodyText.setText(text);
                }
                bodyText.setVisibility(VISIBLE);
            } else {
                bodyText.setVisibility(GONE);
            }

            // In full-text mode the subtitle uses the muted color instead of the attribution
            // color.
            int colorMagazineText = showFullText? ContextCompat.getColor(getContext(), ColorRes2.textMuted): colorTextAttribution;
            CharSequence magText = SectionCoverUtil.getMagazineText(primaryItem, section, "sectionLink",
                    colorMagazineText, showFullText);
            if (TextUtils.isEmpty(magText)) {
                subtitleText.setVisibility(GONE);
            } else {
                subtitleText.setVisibility(VISIBLE);
                subtitleText.setText(magText);
            }

            dirty = false;

            // TODO let's refactor this to ask if we're in the magazine rather than if the name matches.
            updateTextColors();
            // This must follow updateTextColors, which sets flipboardItem. In a single-author
            // section, a Flipboard item loses its avatar, and also its name when there is no body
            // text.
            if (section.isSingleAuthor() && !showFullText && flipboardItem) {
                avatarView.setVisibility(GONE);
                if (bodyText.getVisibility() == GONE) {
                    authorTextView.setVisibility(GONE);
                }
            } else if (subtitleText.getText().toString().startsWith(authorTextView.getText().toString())) {
                authorTextView.setVisibility(GONE);
            }

            // The item's hide-avatar flag overrides every earlier choice about the avatar.
            if (feedItem.getHideAvatar()) {
                avatarView.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns early before any item is bound. For Flipboard items it hides every button and sets
     * flipboardItem, which bindItem reads. The body always gets textInvertedAlt when inverted and
     * the theme hint color otherwise.
     */
    @Override
    protected void updateTextColors() {
        super.updateTextColors();
        if (primaryItem == null) {
            return;
        }
        if (primaryItem.isFlipboardItem()) {
            for (View v : buttons) {
                v.setVisibility(GONE);
            }
            flipboardItem = true;
        }

        Context context = getContext();
        int headerColor = inverted? AndroidExtensionsKt.getColorCompat(context,
                ColorRes2.textInvertedAlt): AndroidExtensionsKt.getThemeDataValue(context,
                ColorRes.textHint);
        bodyText.setTextColor(headerColor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resolves the inflated children into the base view's fields and this class's fields.
        // bindItem, onMeasure and onLayout all expect these to be non-null.
        avatarView = (ImageView) findViewById(IdRes.attributionAvatar);
        authorTextView = (FLTextView) findViewById(IdRes.attributionAuthor);
        serviceIconView = (FLMediaView) findViewById(IdRes.attributionServiceIcon);
        subtitleText = (FLTextView) findViewById(IdRes.attributionSubtitle);
        bodyText = (FLTextView) findViewById(IdRes.attributionBody);
        authorIcon = (ImageView) findViewById(IdRes.attributionOriginalAuthorIcon);
        authorName = (FLStaticTextView) findViewById(IdRes.attributionOriginalAuthor);
        headerText = (FLTextView) findViewById(IdRes.attributionHeader);
    }

    /**
     * Places the children by hand from the top. The header spans the width first. Then the avatar
     * or referrer row goes at the left. The author line, service icon, subtitle, body and
     * original-author row stack to the right of the avatar, and the buttons row comes last.
     * padding is the outer margin and spacing the gap between pieces.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Do vertical layout
        int y = padding;
        // the avatar's right edge is derived from its measured width
        int imageRight = avatarView.getMeasuredWidth() + y;

        // A visible header pushes everything else down by its height plus padding, as onMeasure
        // also counts.
        if (headerText.getVisibility() != View.GONE) {
            headerText.layout(padding, y, padding + headerText.getMeasuredWidth(), y + headerText.getMeasuredHeight());
            y += headerText.getMeasuredHeight() + padding;
        }

        if (avatarView.getVisibility() != View.GONE) {
            avatarView.layout(padding, y, imageRight, y + avatarView.getMeasuredHeight());
        }

        if (referredByView != null && referredByView.getVisibility() != GONE) {
            referredByView.layout(padding, y, padding + referredByView.getMeasuredWidth(), y + referredByView.getMeasuredHeight());
        }

        // True when every button is GONE. An empty button list also counts as all hidden.
        boolean allHidden = true;
        for (View view : buttons) {
            if (view.getVisibility() != View.GONE) {
                allHidden = false;
                break;
            }
        }

        // When only the avatar and at most one text line show, the text is shifted so its middle
        // lines up with the avatar's middle. For example, with an avatar of 40, an author line of
        // 20 and a subtitle measured 0, y grows by 20 - 10 - 0 = 10.
        if (allHidden && avatarView.getVisibility() != View.GONE &&
                (authorTextView.getVisibility() == View.GONE || subtitleText.getVisibility() == View.GONE) &&
                bodyText.getVisibility() == View.GONE &&
                authorIcon.getVisibility() == View.GONE) {
            // Center vertically
            y += avatarView.getMeasuredHeight() / 2 - authorTextView.getMeasuredHeight() / 2 - subtitleText.getMeasuredHeight() / 2;
        }

        int x;
        // The text column starts one padding right of the avatar, or at the left margin when there
        // is no avatar.
        if (avatarView.getVisibility() != View.GONE) {
            x = imageRight + padding;
        } else {
            x = padding;
        }
        int textRight = x + authorTextView.getMeasuredWidth();

        int yOffset = y + authorTextView.getMeasuredHeight();
        authorTextView.layout(x, y, textRight, yOffset);
        int iconLeft = spacing + textRight;
        // The service icon sits spacing to the right of the author name and is centered on the
        // name line. When the icon is GONE it is still laid out, with its right edge at textRight.
        int iconRight = serviceIconView.getVisibility() != View.GONE ? iconLeft + serviceIconView.getMeasuredWidth() : textRight;
        int iconTop = y + (authorTextView.getMeasuredHeight() - serviceIconView.getMeasuredHeight()) / 2;
        serviceIconView.layout(iconLeft, iconTop, iconRight, iconTop + serviceIconView.getMeasuredHeight());

        if (subtitleText.getVisibility() != View.GONE) {
            subtitleText.layout(x, yOffset, x + subtitleText.getMeasuredWidth(), yOffset + subtitleText.getMeasuredHeight());
            yOffset += subtitleText.getMeasuredHeight();
        }

        if (bodyText.getVisibility() != View.GONE) {
            int bodyLeft = x;
            // When both the author line and the subtitle show, the body starts at the left margin,
            // at least spacing below the avatar, instead of beside it. This matches onMeasure,
            // which adds spacing and gives the body the wider width in that case.
            if (authorTextView.getVisibility() != GONE && subtitleText.getVisibility() != GONE) {
                bodyLeft = padding;
                yOffset = Math.max(avatarView.getBottom() + spacing, yOffset);
            }
            bodyText.layout(bodyLeft, yOffset, bodyLeft + bodyText.getMeasuredWidth(), yOffset + bodyText.getMeasuredHeight());
            yOffset += bodyText.getMeasuredHeight();
        }

        // The row's height comes from layoutRow's return value, which moves the buttons down.
        if (authorIcon.getVisibility() != GONE && authorName.getVisibility() != GONE) {
            yOffset += layoutRow(x, yOffset, attributionViews);
        }

        // The buttons row goes spacing below the last text piece.
        layoutRow(x, yOffset + spacing, buttons);
    }


    /**
     * Width always takes the full spec size. Height sums the text column, takes the avatar height
     * if that is larger, then adds the header, paddings and the button row. GONE children are not
     * measured, so they keep any size measured earlier.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int offsetHeight = 0;
        int maxSize = spacing;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = width - maxSize * 2;

        if (avatarView.getVisibility() != View.GONE) {
            AttributionBaseView.measureView(avatarView);
        }
        if (serviceIconView.getVisibility() != View.GONE) {
            AttributionBaseView.measureView(serviceIconView);
        }

        // Sets the room for the text column: full width minus twice spacing, the avatar and
        // service icon widths, and four paddings. For example, width 1000, spacing 8, avatar 80,
        // icon 24 and padding 16 give 1000 - 16 - 80 - 24 - 64 = 816.
        maxWidth = maxWidth - avatarView.getMeasuredWidth() - serviceIconView.getMeasuredWidth() - padding * 4;

        // Calculate layouts
        if (referredByView != null && referredByView.getVisibility() != GONE) {
            // Height mode 0 is UNSPECIFIED, so each child takes its natural height within the
            // width limit.
            referredByView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, 0));
            offsetHeight += referredByView.getMeasuredHeight();
        }

        if (authorTextView.getVisibility() != View.GONE) {
            authorTextView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, 0));
            offsetHeight += authorTextView.getMeasuredHeight();
        }
        if (subtitleText.getVisibility() != View.GONE) {
            subtitleText.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, 0));
            offsetHeight += subtitleText.getMeasuredHeight();
        }
        if (bodyText.getVisibility() != View.GONE) {
            int margins = padding * 2;
            int textViewMaxWidth = width - margins;
            // When the body sits under the avatar, it gets the full width minus two paddings plus
            // a spacing gap above. Otherwise it also loses the avatar width and two more paddings.
            if (authorTextView.getVisibility() != View.GONE && subtitleText.getVisibility() != View.GONE) {
                offsetHeight += maxSize;
            } else {
                textViewMaxWidth -= (avatarView.getMeasuredWidth() + margins);
            }

            bodyText.measure(MeasureSpec.makeMeasureSpec(textViewMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, 0));
            offsetHeight += bodyText.getMeasuredHeight();
        }
        if (authorIcon.getVisibility() != View.GONE && authorName.getVisibility() != View.GONE) {
            authorIcon.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, 0));
            authorName.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, 0));
            offsetHeight += Math.max(authorName.getMeasuredHeight(), authorIcon.getMeasuredHeight());
        }
        // The avatar sits beside the text column, so the taller of the two decides this part's
        // height.
        if (avatarView.getVisibility() != View.GONE) {
            offsetHeight = Math.max(avatarView.getMeasuredHeight(), offsetHeight);
        }

        // The header is measured against the whole width, and its height plus padding is added,
        // matching onLayout.
        if (headerText.getVisibility() != View.GONE) {
            headerText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measuredHeight, 0));
            offsetHeight += headerText.getMeasuredHeight();
            offsetHeight += padding;
        }

        final Resources resources = getResources();
        int measuredHeight2 = resources.getDimensionPixelSize(DrawableIds.attributionButtonHeight);
        int buttonHeight = 0;
        // Buttons get an unconstrained width and an exact height from attributionButtonHeight.
        // buttonHeight ends as the last visible button's height, or stays 0 when none is visible.
        for (View view : buttons) {
            if (view.getVisibility() != View.GONE) {
                view.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(measuredHeight2, MeasureSpec.EXACTLY));
                buttonHeight = view.getMeasuredHeight();
            }
        }

        // One padding is added for the top edge, and another when an author line, subtitle or
        // avatar is shown.
        if (padding != 0) {
            offsetHeight += padding;
        }

        if (authorTextView.getVisibility() == View.VISIBLE || subtitleText.getVisibility() == View.VISIBLE ||
                avatarView.getVisibility() != View.GONE) {
            offsetHeight += padding;
        }

        offsetHeight += buttonHeight;
        setMeasuredDimension(width, offsetHeight);
    }

    @Override
    public void setInverted(boolean inverted) {
        // Recolors and updates the link spans only when the value changes. The background is reset
        // on every call.
        if (inverted != this.inverted) {
            this.inverted = inverted;
            updateTextColors();
            bodyText.updateSpanColors(inverted);
            subtitleText.updateSpanColors(inverted);
            headerText.updateSpanColors(inverted);
            if (referredByView != null) {
                referredByView.setInverted(inverted);
            }
        }
        setBackgroundResource(inverted ? ColorIds.touchFeedbackInverted : ColorIds.touchFeedback);
    }

}
