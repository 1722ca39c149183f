/*
 * Binds a feed item into an inflated hero card: the section's tile image, a title, an author row
 * with avatar and verified badge, a franchise label and an overflow menu. When homeCarouselCover
 * is set and the section is personalized, dynamic or followed, a section-actions button is shown,
 * and its icon and click behavior depend on the section's type. bind does nothing if
 * fallbackSection or item is null, which leaves feedItem unset, so getItem would then throw. Click
 * listeners capture the section and item from the latest bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads2.ImageManager
import app.ads2.SectionLinkResolver
import app.ads2.findActivity
import app.android.util.setTextOrHide
import app.res3.ColorIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.MenuPopup
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions as BoardUsageTracker
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.Image
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent

/**
 * An item view for using items as hero views. This view only supports FeedItems.
 */
class HeroItemView(context: Context) : ConstraintLayout(context), ItemView {

    /**
     * Inflating with this view as root attaches the layout and returns this view itself, so the
     * lookups below search this view's children.
     */
    private val heroItemViewLayout: View = LayoutInflater.from(context).inflate(StringIds.heroItemView, this)
    private val heroImage: FLMediaView = heroItemViewLayout.findViewById(IdRes.heroItemImage)
    private val sectionActions: ImageView = heroItemViewLayout.findViewById(IdRes.heroItemSectionActions)
    private val titleView: TextView = heroItemViewLayout.findViewById(IdRes.heroItemTitle)
    private val headerDetailContainer: View = heroItemViewLayout.findViewById(IdRes.headerDetailContainer)
    /**
     * The franchise label is looked up inside the header container, and the avatar and curator
     * name inside the publisher container.
     */
    private val franchiseTypeView: TextView = headerDetailContainer.findViewById(IdRes.franchiseItemType)
    private val publisherDetailContainer: View = heroItemViewLayout.findViewById(IdRes.publisherDetailContainer)
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(IdRes.publisherAvatar)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(IdRes.curatorName)
    private val overflowButton: View = heroItemViewLayout.findViewById(IdRes.actionBarOverflow)

    private lateinit var feedItem: FeedItem

    /**
     * Read only inside bind, so it must be set before bind to show the section actions.
     */
    var homeCarouselCover: Boolean = false

    override fun bind(section: Section?, fallbackSection: Section?, item: FeedItem?) {
        // we don't have a section on this card. that's bad.
        if (fallbackSection == null) return
        if (item == null) return
        this.feedItem = item

        // The tile image comes from the item's section, not from the item itself. Without one, the
        // hero image is hidden.
        val feedSection: FeedSection? = item.section
        val image: Image? = feedSection?.tileImage
        if (image != null) {
            ImageManager.with(context).load(image).intoMediaView(heroImage)
        } else {
            heroImage.visibility = View.GONE
        }

        // An explicit section takes precedence over the fallback.
        val thisSection = section ?: fallbackSection
        if (homeCarouselCover &&
                (thisSection.isPersonalizeForYou || thisSection.meta.dynamicFeed ||
                        thisSection.isFollowing())) {
            sectionActions.visibility = View.VISIBLE
            // Cover-stories feeds, topic feeds and non-empty boards get the board icon and
            // background. All other qualifying sections get the section icon.
            if (thisSection.isCoverStoriesFeed || thisSection.isTopicFeed || thisSection.isBoard() && !thisSection.isEmptyBoard()) {
                sectionActions.setImageResource(ColorIds.boardActionsIcon)
                sectionActions.setBackgroundResource(ColorIds.boardActionsBackground)
            } else {
                sectionActions.setImageResource(ColorIds.sectionActionsIcon)
            }
            // Branch order matters: a dynamic feed gets the favorite menu even if it is also a
            // magazine or board, and an empty board is matched before the general board case. A
            // section matching no branch does nothing on click.
            sectionActions.setOnClickListener { v ->
                when {
                    thisSection.meta.dynamicFeed -> MenuPopup(sectionActions.context, v).apply {
                        addItemById(StringRes.favoriteMenuItem) {
                            FavoritesManager.fetchSectionFavorite(thisSection).subscribe(EditionChangedEvent())
                        }
                    }.show()
                    thisSection.isMagazine() -> {
                        val activity = sectionActions.findActivity()
                        // The magazine is looked up on the current user by the section's
                        // magazineTarget.
                        val magazine = FlipboardManager.instance.currentUser.getMagazine(thisSection.meta.magazineTarget)
                        BoardUsageTracker.showMagazineSettings(activity, thisSection, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                    }
                    thisSection.isEmptyBoard() -> {
                        BoardActions.showSectionOptions(sectionActions.findActivity(), thisSection, UsageEvent.MethodEventData.cover, "home_carousel")
                    }
                    thisSection.isCoverStoriesFeed || thisSection.isTopicFeed || thisSection.isBoard() -> {
                        val activity = sectionActions.findActivity()
                        BoardCustomizePresenter.show(activity, thisSection, UsageEvent.MethodEventData.cover, "home_carousel")
                    }
                }
            }
        } else {
            sectionActions.visibility = View.GONE
        }

        titleView.text = item.title
        // The author link is resolved at bind time, and the publisher click uses that value.
        val sectionLink: ValidSectionLink = SectionLinkResolver.resolveAuthorSectionLink(item)
        // The badge is placed in the end slot, and a value of 0 clears any drawable left from an
        // earlier bind.
        val verifiedIcon = if (item.verifiedType != null) ColorIds.verifiedBadge else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        curatorNameView.setTextOrHide(item.authorDisplayName)
        val authorImage: Image? = item.authorImage
        if (authorImage != null) {
            ImageManager.with(context).withDefaultBorder().load(authorImage).intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        val franchiseLabel: CharSequence? = context.getText(StringRes.franchiseTypeLabel)
        franchiseTypeView.setTextOrHide(franchiseLabel)
        publisherDetailContainer.setOnClickListener {
            SectionLauncher.fromValidSectionLink(sectionLink).launch(context, "sectionLink")
        }
        overflowButton.setOnClickListener {
            // This requires the view's context to be a FlipboardActivity, since a cast failure
            // would throw on click. The menu is built against fallbackSection even when a section
            // was passed.
            FeedItemLessLikeThisOptions.showItemOverflowMenuFull(context as FlipboardActivity, getView(), item, fallbackSection,
                    showFlip = true, showShare = true, showLessLikeThis = true)
        }
    }

    /**
     * No per-position action listeners are kept.
     */
    override fun setActionClickListener(position: Int, onClickListener: View.OnClickListener) {}

    /**
     * Page offset changes are not handled, and it reports false.
     */
    override fun onPageOffsetChange(offset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): HeroItemView {
        return this
    }

    override fun isFullBleed(): Boolean = false
}
