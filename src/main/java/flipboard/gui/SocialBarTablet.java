/*
 * Binds a feed item into a tablet social bar: a reshare banner, a commentary header with avatar,
 * name, service icon, comment and date, an activity count, and a toolbar. bind stores the item,
 * its original, the section and a service config. It then registers as a commentary observer on
 * the original items and fills the header and toolbar. onCommentaryChanged rebinds the header from
 * the same fields, and onDetachedFromWindow unregisters. Every click routed to this view opens
 * comments for the bound item, and while highlighted only the toolbar is drawn.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FLTextUtil;

import kotlin.jvm.functions.Function1;

import app.ads2.ImageManager;
import app.ads2.ShareUtils;
import app.ads2.SocialHelper;
import app.ads2.TimeFormatter;

import res.R;

import app.android.util.AndroidExtensionsKt;
import app.android.util.CommonUtils;
import app.android.util.WebUtils;

import kotlin.Unit;

/**
 * Social bar for a feed item on tablets: commentary header, activity counts and toolbar.
 */
public class SocialBarTablet extends LinearLayout implements View.OnClickListener, FeedItem.CommentaryChangedObserver {
    /**
     * Null until bind calls setupToolbar; draw dereferences it while highlighted.
     */
    public FLToolbar toolbar;
    private Section section;
    private FeedItem feedItem;
    /**
     * Original of the item's primary item; drives the activity counts, the toolbar menu and the
     * service lookup.
     */
    private FeedItem originalItem;
    /**
     * Original of originalItem, also observed; supplies the avatar and the host name in the
     * header.
     */
    private FeedItem observedItem;
    /**
     * Supplies the service icon and the like icon; may be null, and each use checks for that.
     */
    private ConfigService service;
    /**
     * While true, draw paints only the toolbar.
     */
    private boolean highlighted;

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupToolbar(View view, boolean pageReplies) {
        toolbar = view.findViewById(R.id.social_bar_action_bar);
        toolbar.setNavigationOptions(false, false, null);
        // Reads section, originalItem and feedItem, so bind must set them first.
        toolbar.updateMenu(section, originalItem, true, true, feedItem, "detail", pageReplies);
    }

    private void bindHeader(View view) {
        // Passes this bar as the listener, so clicks on the sharer row reach onClick.
        bindReshareBanner(view, feedItem, section, this);

        FeedItem commentaryOriginalItem = feedItem.getPrimaryItem().findOriginal();

        View layout = view.findViewById(R.id.social_bar_commentary_layout);
        // The tag is set, but onClick ignores the clicked view, so this click opens comments for
        // feedItem.
        layout.setTag(commentaryOriginalItem);
        layout.setOnClickListener(this);

        FLMediaView commentaryHeaderView = layout.findViewById(R.id.social_bar_commenter_icon);
        String name;
        boolean hasSocialContext = feedItem.hasSocialContext();
        // The author display name is the default; the magazine branch may replace it.
        name = commentaryOriginalItem.getAuthorDisplayName();
        // With social context the avatar comes from observedItem's author image, falling back to
        // the default avatar.
        if (hasSocialContext) {
            // social comment
            if (this.observedItem.getAuthorImage() != null && this.observedItem.getAuthorImage().getImage() != null) {
                ImageManager.with(getContext()).load(this.observedItem.getAuthorImage().getImage()).into(commentaryHeaderView);
            } else {
                commentaryHeaderView.setBitmap(R.drawable.default_avatar);
            }
        } else {
            // magazine comment
            FeedSectionLink link = feedItem.getAuthorSectionLink();
            if (link != null && link.image != null && link.image.getImage() != null) {
                commentaryHeaderView.setVisibility(VISIBLE);
                ImageManager.with(getContext()).load(link.image.getImage()).into(commentaryHeaderView);
            } else {
                commentaryHeaderView.setVisibility(GONE);
            }
            // For magazine comments the name comes from the author section link title, then the
            // host display name, then the host parsed from the source URL; a link with a null
            // title leaves name null.
            if (link != null) {
                name = link.title;
            } else if (observedItem.getHostDisplayName() != null) {
                name = observedItem.getHostDisplayName();
            } else if (observedItem.getSourceURL() != null) {
                name = WebUtils.extractHost(observedItem.getSourceURL());
            }
        }
        // A null name leaves the view's earlier text in place.
        if (name != null) {
            ((TextIntf) view.findViewById(R.id.social_bar_commenter_name)).setText(name);
        }

        FLMediaView commentaryServiceIcon = view.findViewById(R.id.social_bar_commentary_service_icon);
        // The service icon shows only with social context and a non-null icon16URL.
        if (hasSocialContext) {
            commentaryServiceIcon.setVisibility(VISIBLE);
            if (service != null && service.icon16URL != null) {
                ImageManager.with(getContext()).load(service.icon16URL).into(commentaryServiceIcon);
            } else {
                commentaryServiceIcon.setVisibility(GONE);
            }
        } else {
            commentaryServiceIcon.setVisibility(GONE);
        }

        String comment;
        TextView commentTextView = view.findViewById(R.id.social_bar_comment);

        // First inline item, kept only if it has an audio URL.
        FeedItem inlineItem = feedItem.getInlineItems() != null && feedItem.getInlineItems().size() > 0 &&
                feedItem.getInlineItems().get(0).getAudioURL() != null ? feedItem.getInlineItems().get(0) : null;

        // Comment source, in order: the item's own audio description, then the inline audio item's
        // description, then the original's plain text.
        if (feedItem.isAudio()) {
            // try to use the description of the audio item
            comment = feedItem.getDescription();
        } else if (inlineItem != null && inlineItem.isAudio()) {
            // try to use the description of the inline audio item
            comment = inlineItem.getDescription();
        } else {
            comment = commentaryOriginalItem.getPlainText();
        }
        if (comment != null && comment.length() > 0) {
            // Capped at 1000 characters before linkifying, so section links are matched against
            // the shortened text.
            comment = CommonUtils.ellipsize(comment, 1000);
            if (feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
                CharSequence charSequence = FLTextUtil.linkifyString(comment, feedItem.getSectionLinks(), section, feedItem.getFlintAd(), "sectionLink",
                        AndroidExtensionsKt.getThemeDataValue(getContext(), R.attr.linkColor), null);
                commentTextView.setText(charSequence);
            } else {
                commentTextView.setText(comment);
            }
        } else {
            // A null or empty comment hides the text view.
            commentTextView.setVisibility(GONE);
        }

        StringBuilder date = new StringBuilder();
        // dateCreated is in seconds; multiplying by 1000 gives milliseconds, so 90 becomes 90000.
        date.append(TimeFormatter.formatTimeAgo(getContext(), commentaryOriginalItem.getDateCreated() * 1000l));

        // The visibility name follows an interpunct separator.
        if (feedItem.getVisibilityDisplayName() != null) {
            date.append(getResources().getString(R.string.interpunct));
            date.append(feedItem.getVisibilityDisplayName());
        }

        ((TextIntf) view.findViewById(R.id.social_bar_date)).setText(date.toString());

        // like interaction stuff
        TextIntf activityCount = view.findViewById(R.id.item_activity_counts);
        FLChameleonImageView activityIcon = view.findViewById(R.id.item_activity_counts_icon);
        String text = ActivityCountsText.getActivityCountsText(getContext(), originalItem);

        // With no count text, the count and icon are hidden and the text is cleared.
        if (TextUtils.isEmpty(text)) {
            activityCount.setVisibility(View.GONE);
            activityIcon.setVisibility(View.GONE);
            activityCount.setText(null);
        } else {
            activityCount.setText(text);
            activityCount.setVisibility(View.VISIBLE);
            // The icon is set and shown only when a service config exists; otherwise it keeps its
            // earlier visibility.
            if (service != null) {
                activityIcon.setImageResource(ShareUtils.getLikeAltIconRes(service));
                // Drawn in the not-liked state regardless of the item.
                ShareUtils.setLikedState(activityIcon, false, false);
                activityIcon.setVisibility(View.VISIBLE);
            }
        }
    }


    private static void bindReshareBanner(View view, FeedItem item, Section section, View.OnClickListener clickListener) {

        FeedItem primaryItem = item.getPrimaryItem();
        // The banner shows only when the primary item is not its own original and its service is
        // "flipboard"; the sharer row then describes the primary item.
        if (primaryItem != primaryItem.findOriginal() && primaryItem.getService().equals("flipboard")) {
            // this item is a share of a share of an item
            // display a reshare banner
            View banner = view.findViewById(R.id.social_bar_reshare_banner);
            banner.setVisibility(VISIBLE);
            bindSharerRow(banner, primaryItem, clickListener);
        }
    }

    private static void bindSharerRow(View view, FeedItem sharer, View.OnClickListener clickListener) {
        FLMediaView avatar = view.findViewById(R.id.sharer_row_avatar);
        TextView name = (FLTextView) view.findViewById(R.id.sharer_row_name);
        FLMediaView serviceImage = view.findViewById(R.id.sharer_row_service_image);
        TextView magazineTitle = (FLTextView) view.findViewById(R.id.sharer_row_magazine_title);

        if (sharer.getAuthorImage() != null && sharer.getAuthorImage().getImage() != null) {
            ImageManager.with(avatar.getContext()).load(sharer.getAuthorImage().getImage()).into(avatar);
        } else {
            avatar.setBitmap(R.drawable.default_avatar);
        }

        name.setText(sharer.getAuthorDisplayName());
        ConfigService service = FlipboardManager.requireInstance().getConfigService(sharer.getService());
        if (service != null && service.icon16URL != null) {
            ImageManager.with(serviceImage.getContext()).load(service.icon16URL).into(serviceImage);
        }

        FeedSectionLink sectionLink = sharer.getMagazineSectionLink();
        if (sectionLink != null && sectionLink.title != null) {
            magazineTitle.setText(sectionLink.title);
        }

        // Tagged with the sharer, but the one listener passed in is this bar, whose onClick does
        // not read the tag.
        view.setTag(sharer);
        view.setOnClickListener(clickListener);
    }

    @Override
    public void draw(Canvas canvas) {
        // Translates to the toolbar's position and draws just the toolbar, skipping the background
        // and other children.
        if (highlighted) {
            canvas.save();
            canvas.translate(toolbar.getLeft(), toolbar.getTop());
            toolbar.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    public void drawHighlighted(Canvas canvas, boolean highlighted) {
        // Swaps the flag for a single draw call and restores it, so the on-screen state is
        // unchanged and nothing is invalidated.
        boolean oldHighlighted = this.highlighted;
        this.highlighted = highlighted;
        draw(canvas);
        this.highlighted = oldHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // Invalidates only on an actual change.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            invalidate();
        }
    }

    public void bindOpenButton(final Section fromSection, final String usageSourceModule, String text) {
        Button openSection = findViewById(R.id.social_bar_open_section);
        openSection.setVisibility(VISIBLE);
        // Null text falls back to the section's display title.
        if (text == null) {
            text = fromSection.getDisplayTitle();
        }
        if (text != null) {
            openSection.setText(text);
        } else {
            openSection.setText(fromSection.getDisplayTitle());
        }
        openSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the context is an Activity.
                final Activity activity = (Activity) getContext();
                SectionLauncher.fromSection(fromSection).open(activity, usageSourceModule, null, null, false,
                        null, new Function1<Intent, Unit>() {
                            @Override
                            public Unit invoke(Intent intent) {
                                // Sets this extra to false on the launch intent before it starts.
                                intent.putExtra("launched_by_flipboard_activity", false);
                                return null;
                            }
                        });
                // Applies the section transition, then finishes the current activity so Back does
                // not return to it.
                activity.overridePendingTransition(R.anim.section_enter, R.anim.section_exit);
                activity.finish();
            }
        });
    }

    public void bind(FeedItem item, Section section, boolean pageReplies) {
        feedItem = item;
        // Must be set before the service lookup and the observers below.
        originalItem = item.getPrimaryItem().findOriginal();
        this.section = section;

        // Items with no social context and isGoogleReaderItem false use the "flipboard" config;
        // the others use their original's service.
        if (!item.hasSocialContext() && !item.isGoogleReaderItem()) {
            // fall back to the flipboard service
            service = FlipboardManager.requireInstance().getConfigService("flipboard");
        } else {
            service = FlipboardManager.requireInstance().getConfigService(originalItem.getService());
        }

        // Both originals are observed, so a commentary change on either one rebinds the header.
        originalItem.addObserver(this);
        observedItem = originalItem.findOriginal();
        observedItem.addObserver(this);

        bindHeader(this);
        setupToolbar(this, pageReplies);
    }

    @Override
    public void onClick(View v) {
        // Opens comments for feedItem whichever view was clicked; the context must be a
        // FlipboardActivity.
        SocialHelper.openComments(feedItem, section, (FlipboardActivity) getContext(), "detail_button", false);
    }

    @Override
    public void onCommentaryChanged(FeedItem forItem) {
        // Rebuilds only the header from the stored fields; the toolbar is not rebound.
        bindHeader(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The null checks cover a bar that detaches without ever being bound.
        if (originalItem != null) {
            originalItem.removeObserver(this);
        }
        if (observedItem != null) {
            observedItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }
}
