/*
 * Fills an attribution row with a face pile of avatars, a badge, a title and a subtitle that say
 * who shared, added, liked or tweeted a feed item. Callers start with bind or bindWithReferrers,
 * which store the item and section in lateinit fields; titleText, subtitleText, facePileItems and
 * setBadge then read those fields, so calling the public titleText before either bind throws.
 * Clickable spans, including SectionLinkSpan, AuthorLinkSpan and linkified author names, pass taps
 * to SectionLauncher using this view's context. The inverted flag switches text and link colors
 * between the theme colors and the inverted action bar color.
 */
package flipboard.gui.section

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import res.R
import app.ads2.TypefaceSpan
import app.android.util.MessageFormatter
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue

/**
 * A view for rendering the attribution line of an item: who shared, added, liked or tweeted it.
 */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
    /**
     * Set on every bind call and read by every text builder below, so these must be assigned
     * before any text is built.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private val avatarView: OverlappingFacePileView by bindView(R.id.items_facepile)
    private val badgeView: AttributionBadgeView by bindView(R.id.attribution_badge)
    private val titleView: FLTextView by bindView(R.id.title)
    private val subtitleView: FLTextView by bindView(R.id.subtitle)

    /**
     * The layout is inflated into this view first so that the R.id views bound above exist before
     * avatarView is used two lines later.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_part_action_bar_attribution, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.action_bar_social_avatar_width)
    }

    /**
     * Recolors both text views as soon as the flag changes; spans built before the change keep the
     * color they were given when they were created.
     */
    var inverted = false
        set(invert) {
            field = invert
            val color = if (invert) {
                context.getColorCompat(R.color.inverted_action_bar_font_color)
            } else {
                context.getThemeDataValue(R.attr.action_bar_title_color)
            }
            listOf(titleView, subtitleView).forEach {
                it.setTextColor(color)
                it.updateSpanColors(invert)
            }
        }

    /**
     * Computed on each access, so a span built after inverted changes gets the current link color.
     */
    private val color: Int get() = if (inverted) {
        context.getColorCompat(R.color.inverted_action_bar_font_color)
    } else {
        context.getThemeDataValue(R.attr.action_bar_section_link_color)
    }

    /**
     * Span offsets come from where %s sits in the unformatted pattern, so they line up only when
     * nothing before %s changes length while formatting. For example, with "Added to %s" and
     * "Tech", start = 9 and end = 13, so the clickable, medium-weight span covers exactly "Tech".
     */
    private fun formatClickable(formattedString: String, formatArgument: String, clickableSpan: FLTextUtil.ColoredClickableSpan): SpannableStringBuilder {
        val start = formattedString.indexOf("%s")
        val text = MessageFormatter.format(formattedString, formatArgument)
        val end = start + formatArgument.length
        val builder = SpannableStringBuilder(text)
        builder.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), start, end, 0)
        return builder
    }

    /**
     * Splices formatArgument in place of %s by hand rather than formatting, so any spans on the
     * argument survive. The resource must contain %s. For example, with "Shared by %s", start =
     * 10, and the suffix starts at 12.
     */
    private fun formatWithArgument(formattedStringResource: Int, formatArgument: CharSequence): SpannableStringBuilder {
        val formattedString = context.resources.getString(formattedStringResource)
        val start = formattedString.indexOf("%s")
        val builder = SpannableStringBuilder()
        builder.append(formattedString.subSequence(0, start))
        builder.append(formatArgument)
        builder.append(formattedString.subSequence(start + 2, formattedString.length))
        return builder
    }

    /**
     * Show face pile image of original attributed author, or of all authors.
     */
    private fun facePileItems(items: List<FeedItem>): List<OverlappingFacePileView.FacePileItem> {
        // If any item is a retweet with a named original author, only that author's face is shown;
        // otherwise every item whose author has a display name becomes one face, and the image URL
        // may be null.
        val retweet = items.firstOrNull { it.isRetweetText }

        val original = if (retweet != null && retweet.isRetweetText) retweet.findOriginal() else null

        if (original != null) {
            val displayName = original.authorDisplayName
            if (displayName != null) {
                val url = original.authorImage?.smallestAvailableUrl
                return listOf(OverlappingFacePileView.FacePileItem(displayName, url))
            }
        }

        return items.mapNotNull { item ->
            val displayName = item.authorDisplayName
            if (displayName == null) {
                null
            } else {
                val url = item.authorImage?.smallestAvailableUrl
                OverlappingFacePileView.FacePileItem(displayName, url)
            }
        }
    }

    /**
     * Show description of primary item.
     */
    private fun subtitleText(items: List<FeedItem>): CharSequence? {
        // Reads two sources: items.first() decides the add, like and tweet cases, and the stored
        // item's primaryItem decides the retweet and tweet-original cases.
        val primaryItem = items.first()
        val feedItem = item.primaryItem

        if (feedItem.isRetweetText) {
            val originalItem = feedItem

            // Show name of reposted author
            val displayName = originalItem.authorDisplayName
            // A null or empty name is returned as is, so the subtitle becomes null or empty.
            if (displayName.isNullOrEmpty()) {
                return displayName
            }

            // Inside the author's own section, the name is set in medium weight with the handle
            // and no link, because a link would reopen the section already shown.
            if (isAuthorSection(feedItem, section)) {
                val displayText = SpannableStringBuilder(displayName)
                displayText.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, displayText.length, 0)
                originalItem.authorUsername?.let {
                    displayText.append(" ")
                    displayText.append(twitterHandleSpan(it))
                }
                return formatWithArgument(R.string.attribution_shared, displayText)
            }

            val authorNameText = authorNameText(feedItem) ?: return null
            return formatWithArgument(R.string.attribution_shared, authorNameText)
        } else {
            // A tweet whose original is a different item reads as "tweeted" by the original
            // author, with that author's handle.
            if (feedItem.isAttributionTweet) {
                val original = feedItem.findOriginal()
                if (original != feedItem) {
                    val displayText = SpannableStringBuilder(original.authorDisplayName ?: "")
                    displayText.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, displayText.length, 0)
                    original.authorUsername?.let {
                        displayText.append(" ")
                        displayText.append(twitterHandleSpan(it))
                    }
                    return formatWithArgument(R.string.attribution_tweeted, displayText)
                }
            }

            if (primaryItem.isAttributionAdd()) {
                // Show the magazine the story was added to, unless it is the current section
                val magazine = primaryItem.magazineSectionLink
                val title = magazine?.title
                // Falls back to the generic "added story" text when there is no magazine, the
                // title is blank, or the magazine is the section being viewed.
                if (magazine == null || title.isNullOrBlank() || section.tocSection.remoteid == magazine.remoteid) {
                    return context.resources.getString(R.string.attribution_added_story)
                }

                val clickableSpan = SectionLinkSpan(color, magazine, this)
                val formattedString = context.resources.getString(R.string.attribution_added_to_magazine_format)
                return formatClickable(formattedString, title, clickableSpan)
            } else if (primaryItem.isAttributionLike()) {
                return context.resources.getString(R.string.attribution_liked)
            }

            // Only tweets go on to the bio fallback; any other unrecognized action gets no
            // subtitle.
            if (!primaryItem.isAttributionTweet) {
                // Couldn't identify this type of attributable action, so give up
                return null
            }

            // Show the bio for whoever shared the story
            val subtitle = primaryItem.authorSectionLink?.shortSummary
            // Show description if we have one
            if (!subtitle.isNullOrEmpty()) {
                return subtitle
            }
            // Used when the sharer's section link has no short summary.
            return context.resources.getString(R.string.following_activity_default_subtitle)
        }
    }

    /**
     * Formats the handle with the handle pattern and colors the whole result with the theme's
     * ui_foreground color.
     */
    private fun twitterHandleSpan(twitterHandle: String): SpannableString {
        val displayText = MessageFormatter.format(context.getString(R.string.fmt_twitter_id_string), twitterHandle)
        val displaySpan = SpannableString(displayText)
        val foregroundColor = context.getThemeDataValue(R.attr.ui_foreground)
        displaySpan.setSpan(ForegroundColorSpan(foregroundColor), 0, displaySpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return displaySpan
    }

    private fun authorNameText(feedItem: FeedItem): CharSequence? {
        val authorLink = feedItem.authorSectionLink
        // The name is linked only when the author's section differs from the current one;
        // otherwise it is plain text, and it is null when the author has no display name.
        return if (authorLink != null && authorLink.remoteid != section.remoteId) {
            FLTextUtil.linkifyString(feedItem.authorDisplayName, listOf(authorLink),
                    section, null, "layout", color, null)
        } else {
            feedItem.authorDisplayName
        }
    }

    private fun isAuthorSection(item: FeedItem, section: Section): Boolean {
        val remoteid = item.authorSectionLink?.remoteid
        return remoteid != null && section.remoteId == remoteid
    }

    private fun setBadge(item: FeedItem) {
        // The first match wins, so an item that is both an add and a like gets the ADD badge.
        val attribution = when {
            item.isAttributionAdd() -> AttributionBadgeView.AttributionType.ADD
            item.isAttributionLike() -> AttributionBadgeView.AttributionType.LIKE
            item.isAttributionTweet -> AttributionBadgeView.AttributionType.TWEET
            else -> null
        }
        if (attribution != null) {
            badgeView.setAttribution(attribution)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    fun titleText(items: List<FeedItem>): CharSequence {
        val builder = SpannableStringBuilder()
        val primaryItem = items.first()
        val feedItem = item.primaryItem

        // Case order: retweet, then a status added from a different original, then a tweet of a
        // different original, then the single-item or multi-item author text.
        if (feedItem.isRetweetText) {
            // Show name of reposted author
            val originalItem = primaryItem.findOriginal()

            val authorNameText = authorNameText(originalItem)
            builder.append(authorNameText)
            originalItem.authorUsername?.let {
                builder.append(" ")
                builder.append(twitterHandleSpan(it))
            }
        } else if (item.isStatus && item.isAttributionAdd() && item.findOriginal() != item) {
            // Show main author of the original status
            val originalItem = item.findOriginal()
            if (originalItem.authorDisplayName != null) {
                builder.append(authorNameText(originalItem))
            }
            originalItem.authorUsername?.let {
                builder.append(" ")
                builder.append(twitterHandleSpan(it))
            }
        } else if (primaryItem.isAttributionTweet && feedItem.findOriginal() != feedItem) {
            if (isAuthorSection(item, section)) {
                val displayText = SpannableStringBuilder(item.authorDisplayName ?: "")
                displayText.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, displayText.length, 0)
                builder.append(displayText)
            } else if (item.authorDisplayName != null) {
                builder.append(authorNameText(item))
            }
            item.authorUsername?.let {
                builder.append(" ")
                builder.append(twitterHandleSpan(it))
            }
        } else {
            if (items.size == 1) {
                // With no author name, the title stays empty and no handle is added.
                val authorText = authorNameText(primaryItem) ?: return builder
                builder.append(authorText)

                if (primaryItem.isAttributionTweet) {
                    primaryItem.authorUsername?.let {
                        builder.append(" ")
                        builder.append(twitterHandleSpan(it))
                    }
                }
            } else if (items.size > 1) {
                // Example: "mike and 10 more"
                val displayName = primaryItem.authorDisplayName
                if (displayName != null && displayName.length > 0) {
                    // The pattern is chosen by count: more than two items uses
                    // attribution_and_several_more, and exactly two uses the other resource.
                    val formattedString = if (items.size > 2) R.string.attribution_and_several_more else R.string.attribution_and_several_more_with_tweet
                    builder.append(MessageFormatter.format(resources.getString(formattedString), displayName, items.size - 1))

                    // The builder held only the formatted text, so the first occurrence of the
                    // name is the one that was substituted. For example, "mike" with 11 items
                    // gives "mike and 10 more", and the span covers offsets 0 to 4.
                    val start = builder.indexOf(displayName)
                    val clickableSpan = AuthorLinkSpan(color, primaryItem, this)
                    builder.setSpan(clickableSpan, start, start + displayName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    builder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), start, start + displayName.length, 0)
                }
            }
        }

        return builder
    }

    /**
     * Binds the view with the aggregated action description text, author and avatar.
     */
    fun bindWithReferrers(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // first() expects a non-empty list; a null list or a null first element hides the whole
        // row.
        val referrers = item.referredByItems
        val primaryItem = referrers?.first()

        if (referrers == null || primaryItem == null) {
            visibility = View.GONE
            return
        }

        val subtitle = primaryItem.authorSectionLink?.shortSummary

        // With no plain text and no summary, referrers of the same type are merged so that only
        // the first one per username is kept. For example, three likes by two users give two faces
        // and "name and 1 more".
        val items = if (primaryItem.plainText.isNullOrEmpty() && subtitle.isNullOrEmpty()) {
            referrers.filter { it.type == primaryItem.type }.distinctBy { it.authorUsername }
        } else {
            listOf(primaryItem)
        }

        titleView.text = titleText(items)
        FLTextUtil.enableLinkMovement(titleView)

        val subtitleText = subtitleText(items)
        // Link movement is turned on only for span text, because plain strings have nothing to
        // tap.
        if (subtitleText is Spanned) {
            FLTextUtil.enableLinkMovement(subtitleView)
        }
        subtitleView.text = subtitleText

        avatarView.setFacePileList(facePileItems(items))
        // Tapping the avatar opens the author's section only for a single author; a multi-author
        // face pile ignores taps.
        avatarView.setOnClickListener {
            if (items.size == 1) {
                val authorLink = items.firstOrNull()?.authorSectionLink
                if (authorLink != null) {
                    SectionLauncher.fromSectionLink(authorLink).launch(context, "layout")
                }
            }
        }
        setBadge(primaryItem)
    }

    /**
     * Binds the view with attribution text, author and avatar.
     */
    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // A status whose primary item is an add and whose original is a different item shows the
        // original instead.
        val items = if(item.isStatus && item.primaryItem.isAttributionAdd() && item.findOriginal() != item) {
            // Let's show some action on the share/status
            listOf(item.findOriginal())
        } else {
            listOf(item)
        }

        titleView.text = titleText(items)
        subtitleView.text = subtitleText(items)
        avatarView.setFacePileList(facePileItems(items))

        setBadge(items.first())
    }
}
