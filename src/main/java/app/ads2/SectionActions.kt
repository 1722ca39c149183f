/*
 * Bundles the user actions available on a section screen and forwards each one to the matching
 * helper, passing the activity, the section, the navigation context string and a usage filter.
 * Several actions first check whether the screen was reached from a sponsored storyboard item, and
 * treat a missing item as not sponsored. Item clicks and full section opens also update the
 * optional SectionStateStore, counting taps and flagging the section, before navigation begins.
 * The section menu acts on the parent section when one was given, and on the section itself
 * otherwise.
 */
package app.ads2

import android.content.Intent
import android.net.Uri
import android.view.View
import app.res3.ColorRes
import app.res3.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.MenuPopup
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SectionNavigation
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SimilarArticleHandler
import flipboard.io.FavoritesManager
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents
import followers.FollowersSection
import events.EditionChangedEvent

/**
 * Only onUserSelectedSubsection has a default value. When model, navFromItem, parentSection or a
 * callback is null, the steps that use it are skipped or fall back to a default.
 */
class SectionActions constructor(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionStateStore?,
    private val navFromItem: FeedItem?,
    private val contentView: View,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    val similarArticleHandler: SimilarArticleHandler?,
    ) {

    fun openUrl(url: String) {
        // The URL is parsed as given and handed to the system in an ACTION_VIEW intent, so
        // whichever app handles its scheme opens it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun refresh() {
        // Refreshes only this section; the parent section is left alone.
        FeedUpdater.refreshSection(section, true)
    }

    /** Loads the section's next page of items, ads included. */
    fun loadNextPage() {
        FeedUpdater.loadMore(section, true)
    }

    fun selectSubsection(subsection: ValidSectionLink) {
        // Does nothing when no callback was passed to the constructor.
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openItemLayout(item: FeedItem) {
        // Opens the item's comments with the "layout_item" navigation tag.
        SocialHelper.openComments(item, section, activity, "layout_item", false)
    }

    fun openLayout() {
        SectionNavigation.openViewAllMembers(activity, section, "layout")
    }

    fun openMagazineCover() {
        ActivityIntents.openSectionByRemoteId(activity, section.remoteId, "magazine_cover")
    }

    fun openItemMenu(item: FeedItem, itemView: View) {
        // False when the screen was not reached from an item.
        val isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard ?: false
        SocialHelper.handleCardAction(activity, itemView, section, item, navContext, null,
            contentView, ColorRes.item_menu_color, isSponsoredStoryboard, sectionFilter = usageFilter)
    }

    fun openSectionDetail(navFrom: String) {
        SocialHelper.shareSectionUrl(activity, section, navFrom, ColorRes.item_menu_color)
    }

    fun onItemClicked(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // Counts the tap only when the store exists and already holds a style entry for this
        // section.
        model?.getSectionStyles()?.get(section)?.apply {
            tapCount += 1
        }
        // Section link items leave the section flag untouched; every other item marks it true
        // before opening.
        if (item !is SectionLinkItem) {
            model?.getSectionFlags()?.put(section, true)
        }
        val isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard ?: false
        SectionItemOpener.openItem(
            item, section, 0, activity = activity, wasPreselected = false, viewToAnimateFrom = itemView, navFrom = navFrom,
            isItemPromoted = isSponsoredStoryboard, filter = usageFilter
        )
        // Similar articles are requested after the item is opened, using the underlying feed item.
        similarArticleHandler?.insertSimilarArticles(item.legacyItem)
    }

    fun likeItem(item: FeedItem, itemForLikes: FeedItem, itemView: View) {
        val isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard ?: false
        SocialHelper.likeItemFromView(activity, section, item, itemForLikes, navContext, itemView, isSponsoredStoryboard, usageFilter)
    }

    /**
     * Uses the screen's own navigation context unless a caller gives another one.
     */
    fun openSubsection(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLauncher.fromLink(link).open(activity, navFrom, filter = usageFilter)
    }

    fun openMuteSettings() {
        // The callback ignores the request code and result, so the listener runs after every
        // return from mute settings, whether or not anything changed.
        activity.startActivityForResultWithCallback(Intent(activity, MuteActivity::class.java),
            23423) { _, _, _ -> // mutes may have changed, notify the listener
            notifyMutedSourcesChanged?.invoke()
        }
    }

    fun onMetricClicked(metricType: String) {
        // Unknown metric types do nothing.
        when (metricType) {
            "favorite" -> {
                ActivityIntents.openFavorites(activity, section.userId, "profile")
            }
            "packageCount" -> {
                // When the section has no user id, the action returns without opening anything.
                // The id is appended to a path whose slashes are already encoded as %2F.
                val userId = section.userId ?: return
                SectionLauncher.fromRemoteId("flipboard/list%2Fpackage%2F$userId").open(activity, "profile")
            }
            "magazineCount" -> {
                ActivityIntents.openMagazines(activity, section, "profile")
            }
            "videos" -> {
                val userId = section.userId ?: return
                SectionLauncher.fromRemoteId("flipboard/list%2Fvideos%2F$userId").open(activity, "profile")
            }
            "follower" -> {
                val sheet = BottomSheetDialog(activity)
                // Shows the followers list inside a bottom sheet instead of opening a new screen.
                sheet.setContentView(FollowersSection(activity, section.userId!!, section.authorName).contentView)
                sheet.show()
            }
        }
    }

    fun onOptOutClicked(groupItem: FranchiseItem<FeedItem>) {
        val groupFeedItemTitle = groupItem.title
        val groupFeedItemOptOutLink: FeedSectionLink? = groupItem.legacyItem.optOutSectionLink
        // The franchise is hidden only when it has both a title and an opt-out link; otherwise the
        // click is ignored.
        if (groupFeedItemTitle != null && groupFeedItemOptOutLink != null) {
            BoardActions.hideFranchise(activity, section, groupItem.legacyItem, groupFeedItemOptOutLink, groupFeedItemTitle)
        }
    }

    fun showOverflowMenu(item: FeedItem, overflowButton: View, itemView: View, showLessLikeThisOption: Boolean, showLikeOption: Boolean, isGridItem: Boolean) {
        val isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard ?: false
        // Share is always offered, and Flip is hidden for sponsored storyboards.
        FeedItemLessLikeThisOptions.showItemOverflowMenuFull(activity, overflowButton, item, section,
            showFlip = !isSponsoredStoryboard, showShare = true, showLessLikeThis = showLessLikeThisOption)
    }

    private var usageFilter: UsageEvent.Filter? = null

    fun openFeedItem(item: FeedItem) {
        val isSponsoredStoryboard = navFromItem?.isSponsoredStoryboard ?: false
        // Items that cannot be converted to a valid item are silently ignored.
        val validItem = item.toValidItem() ?: return
        SectionItemOpener.openItem(
            validItem, section, 0, activity = activity, wasPreselected = false, viewToAnimateFrom = null, navFrom = navContext,
            isItemPromoted = isSponsoredStoryboard, filter = usageFilter
        )
    }

    fun openSectionFull(navFrom: String) {
        // Flags the section before launching it, as item clicks do for non-link items.
        model?.getSectionFlags()?.put(section, true)
        SectionLauncher.fromSection(section).launch(
            activity, navFrom
        )
    }

    fun openSectionMenu(anchorView: View, navFrom: String) {
        // Falls back to this section when there is no parent.
        val upstreamSection = parentSection ?: section
        // The branches are checked in order, so a dynamic feed gets the subscribe popup even if it
        // is also a magazine or board. A section matching no branch gets no menu.
        if (upstreamSection.meta.dynamicFeed) {
            val sectionContextMenu = MenuPopup(activity, anchorView)
            sectionContextMenu.addItemById(StringRes.following_subscribe_dialog_subscribe) {
                // Fetches the favorite state and posts an EditionChangedEvent when it completes.
                FavoritesManager.fetchSectionFavorite(upstreamSection)
                    .subscribe(EditionChangedEvent())
            }
            sectionContextMenu.show()
        } else if (upstreamSection.isMagazine()) {
            val magazine = FlipboardManager.instance.user.findMagazine(upstreamSection.meta.magazineTarget)
            MagazineActions.showMagazineSettings(activity, upstreamSection, magazine, UsageEvent.MethodEventData.overflow_menu,
                navFrom)
        } else if (upstreamSection.isEmptyBoard()) {
            BoardActions.showSectionOptions(activity, upstreamSection,
                UsageEvent.MethodEventData.cover, navFrom)
        } else if (upstreamSection.isCoverStoriesFeed || upstreamSection.isBoard() || upstreamSection.isTopicFeed) {
            BoardCustomizePresenter.show(
                activity, upstreamSection, UsageEvent.MethodEventData.cover,
                navFrom
            )
        }
    }

    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        val mediaPlayer = FlipboardManager.instance.mediaPlaybackController
        // Pauses only when this exact item is playing. If another item is playing, this one is
        // played and logged instead.
        if (mediaPlayer.isPlaying(audioItem)) {
            mediaPlayer.pause()
        } else {
            mediaPlayer.playAndLog(audioItem, section, usageFilter)
        }
    }
}
