/*
 * Fills a feed item's attribution row (an author avatar and name plus a one-line reason), choosing
 * what to show from the item and the kind of section it sits in. bind sends status items down
 * bindStatusAttribution and all others down bindAttribution. Each path resets the avatar, the
 * name, the reason text and its icon, so none of these carry over from an earlier bind. Both paths
 * record in hasAuthorAttribution whether a name was shown, and the reason text is chosen only
 * after that step has run.
 */
package app.feed.item

import android.content.Context
import android.view.View
import android.widget.TextView
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.ads2.SocialFollowChecks
import app.ads2.insertHashBefore
import app.android.util.MessageFormatter
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide
import app.android.util.tintDrawable
import app.res3.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

class AttributionBinder(
    private val section: Section,
    itemView: View,
    private val actionHandler: SectionActions,
    isOverlay: Boolean,
    private val alsoSetContainerGoneWhenHidingBar: Boolean = false
) {
    companion object {
        /**
         * Builds the reason line for an item added to a magazine. A non-blank magazine title is
         * formatted into added_to_magazine. With no title it falls back to the generic
         * added_to_flipboard string, except inside a profile section, where it returns null so no
         * reason is shown.
         */
        private fun FeedItem.buildMagazineAttribution(context: Context, isInProfileSection: Boolean): String? {
            val magazineName = primaryItem.magazineSectionLink?.title
            return when {
                magazineName.isNullOrBlank() -> if (!isInProfileSection) {
                    context.getString(R.string.added_to_flipboard)
                } else null
                else -> MessageFormatter.format(
                    context.getString(R.string.added_to_magazine),
                    magazineName
                )
            }
        }
    }

    private var item: FeedItem? = null
    private val attributionContainer: View = itemView.findViewById(R.id.attribution_container)
    private val actorAvatar: FLMediaView = itemView.findViewById(R.id.actor_avatar)
    private val actorName: TextView = itemView.findViewById(R.id.actor_name)
    private val reasonText: TextView = itemView.findViewById(R.id.reason_text)

    private val context: Context = itemView.context
    private val overlayTextColor = context.getColorCompat(R.color.overlay_text)
    /**
     * Rewritten by every bind, and true only when an author name was actually shown.
     */
    private var hasAuthorAttribution = false

    private val textColor = if (isOverlay) {
        overlayTextColor
    } else {
        context.getThemeDataValue(R.attr.sbTextColorSecondary)
    }

    /**
     * Colors are applied once here rather than in bind, so a binder stays tied to the overlay mode
     * it was built with.
     */
    init {
        actorName.setTextColor(if (isOverlay) overlayTextColor else context.getThemeDataValue(R.attr.sbTextColorPrimary))
        reasonText.setTextColor(textColor)
    }

    fun bind(item: FeedItem, z: Boolean) {
        this.item = item

        if (item.isStatus) {
            // Views are bound again for other items, so the earlier listener must go. Clickable is
            // cleared separately because Android's setOnClickListener makes a view clickable even
            // when given null.
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            bindStatusAttribution(item)
        } else {
            attributionContainer.setOnClickListener {
                actionHandler.openItemLayout(item)
            }
            bindAttribution(item, z)
        }
    }

    fun hasAuthorAttribution() = hasAuthorAttribution

    private fun bindAttribution(item: FeedItem, z: Boolean) {
        // The row is filled only when z is false, the section is not a bundle and findNglConfig
        // returns null; any other case empties it in the else branch.
        if (!z && !section.isBundle() && section.findNglConfig() == null) {
            attributionContainer.visibility = View.VISIBLE

            // Profile sections never show an author, because that branch is checked first.
            // Otherwise an author comes only in magazine, community and likes sections, or for
            // social-follow items.
            val authorLink: FeedSectionLink? = when {
                section.isProfile -> null
                section.isMagazine() || section.isCommunity() || section.isLikesFeed() -> item.primaryItem.authorSectionLink
                SocialFollowChecks.isFromSocialFollow(item) -> item.primaryItem.authorSectionLink
                else -> null
            }

            // The username is used only when the display name is null; a blank display name does
            // not fall back, so it hides the author below.
            var displayName = authorLink?.authorDisplayName ?: authorLink?.authorUsername

            if (authorLink != null && displayName != null && !displayName.isBlank()) {
                hasAuthorAttribution = true
                actorAvatar.visibility = View.VISIBLE
                ImageManager.with(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_placeholder)
                    .loadImage(authorLink.authorImage)
                    .into(actorAvatar)
                actorName.setTextOrHide(displayName)
            } else {
                hasAuthorAttribution = false
                actorAvatar.visibility = View.GONE
                actorName.setTextOrHide(null)
            }

            val note = item.reasonSimple ?: section.meta.reasonSimple
            // Branch order matters. When no author was shown outside a profile, the second branch
            // is taken even if it yields null, so the social-follow and magazine branches are
            // reached only when an author is shown or the section is a profile. Magazine and
            // community sections never get a reason.
            val reasonTextContent = when {
                section.isMagazine() || section.isCommunity() -> null
                !hasAuthorAttribution && !section.isProfile -> {
                    note?.let {
                        // The note is dropped when section.matchesLink accepts its first section
                        // link. For a topic link, the link's title is passed to insertHashBefore
                        // on the note text.
                        if (!section.matchesLink(it.sectionLinks?.let { links -> links.firstOrNull() })) {
                            val link = it.sectionLinks?.let { links -> links.firstOrNull() }
                            if (link?.type == "topic") {
                                it.text?.insertHashBefore(link.title)
                            } else {
                                it.text
                            }
                        } else null
                    }
                }
                SocialFollowChecks.isFromSocialFollowLike(item) -> context.getString(R.string.social_follow_you_like)
                SocialFollowChecks.isFromSocialFollowFlip(item) || section.isProfile || section.isLikesFeed() ->
                    item.buildMagazineAttribution(context, section.isProfile)
                else -> null
            }

            reasonText.setTextOrHide(reasonTextContent)
            // Only the status path sets an icon on this view, so it is cleared here in case the
            // view last showed a status item.
            reasonText.setCompoundDrawables(null, null, null, null)
        } else {
            hasAuthorAttribution = false
            if (alsoSetContainerGoneWhenHidingBar) {
                attributionContainer.visibility = View.GONE
            }
            actorAvatar.visibility = View.GONE
            actorName.setTextOrHide(null)
            reasonText.setTextOrHide(null)
            reasonText.setCompoundDrawables(null, null, null, null)
        }
    }

    private fun bindStatusAttribution(item: FeedItem) {
        // Only items whose service is "flipboard" name an author; the others rely on the tweet or
        // YouTube reason.
        val authorLink = if (item.service == "flipboard") {
            item.primaryItem.authorSectionLink
        } else null

        val displayName = authorLink?.authorDisplayName ?: authorLink?.authorUsername

        if (authorLink != null && displayName != null && !displayName.isBlank()) {
            hasAuthorAttribution = true
            actorAvatar.visibility = View.VISIBLE
            ImageManager.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_placeholder)
                .loadImage(authorLink.authorImage)
                .into(actorAvatar)
            actorName.setTextOrHide(displayName)
        } else {
            hasAuthorAttribution = false
            actorAvatar.visibility = View.GONE
            actorName.setTextOrHide(null)
        }

        val reasonTextContent = when {
            // A flagged tweet always takes this branch, so a blank author name gives a null reason
            // rather than trying the later branches. A retweet also needs the original author's
            // name; without it the reason is null.
            item.primaryItem.isAttributionTweet -> {
                item.primaryItem.authorDisplayName
                    ?.takeIf { !it.isBlank() }
                    ?.let { displayName ->
                        if (!item.primaryItem.isRetweetText) {
                            MessageFormatter.format(context.getString(R.string.tweet_attribution), displayName)
                        } else {
                            item.primaryItem.findOriginal().authorDisplayName?.let { originalDisplayName ->
                                MessageFormatter.format(
                                    context.getString(R.string.retweet_attribution),
                                    displayName,
                                    originalDisplayName
                                )
                            }
                        }
                    }
            }
            item.primaryItem.isAttributionYouTube -> context.getString(R.string.youtube)
            hasAuthorAttribution && !section.isMagazine() && !section.isCommunity() ->
                item.buildMagazineAttribution(context, section.isProfile)
            else -> null
        }

        reasonText.setTextOrHide(reasonTextContent)

        // Only a non-blank tweet or YouTube reason gets an icon; the magazine line never does.
        val iconRes = if (!reasonTextContent.isNullOrBlank()) {
            when {
                item.primaryItem.isAttributionTweet -> R.drawable.ic_series_twitter_colored
                item.primaryItem.isAttributionYouTube -> R.drawable.ic_series_youtube_colored
                else -> null
            }
        } else null

        val drawable = iconRes?.let {
            // setCompoundDrawables draws each drawable at the bounds already set on it, so they
            // are set to a square of the dimension size first. Tinting with textColor matches the
            // icon to the reason text.
            context.getDrawableOrThrow(it).tintDrawable(textColor).also { drawable ->
                val size = context.resources.getDimensionPixelSize(R.dimen.status_attribution_icon_size)
                drawable.setBounds(0, 0, size, size)
            }
        }

        reasonText.setCompoundDrawables(drawable, null, null, null)
    }
}
