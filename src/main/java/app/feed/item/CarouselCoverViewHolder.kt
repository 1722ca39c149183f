/*
 * Renders a carousel cover card: one large main item plus two small items, taken from the first
 * three entries of a package item's sorted list. The constructor decides once, from the parent
 * section (or the given section when there is no parent), whether the logo and the section-actions
 * button appear. It also wires click listeners that forward to the SectionActions handler and
 * subscribes to a dismissal stream bound to the hosting activity. bind stores the main item that
 * the click handlers later read, so those handlers rely on bind having run first. The main card
 * and each inner small holder both finish by calling bindDetail, which switches the item-type,
 * curated-by, storyboard and paywall views on the item's unlocked state.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.android.util.BottomSheetUtil
import app.android.util.getThemeDataValue
import app.android.util.setTextOrHide
import app.ads2.ImageManager
import app.ads2.SectionActions
import app.ads2.UserCommsManager
import app.ads2.bindTo
import app.res3.R
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * When parentSection is non-null it takes precedence over section for every decision made in init;
 * neither section is kept as a field.
 */
class CarouselCoverViewHolder(parent: ViewGroup, parentSection: Section?, section: Section, private val actionHandler: SectionActions)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_carousel_cover, parent, false)) {
    /**
     * Set from sortedItems[0] in bind and read by the main click, avatar and overflow handlers; as
     * a lateinit, reading it before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: CoverItem

    private val logoView: View = itemView.findViewById(R.id.home_carousel_cover_logo)
    private val sectionActionsView: ImageView = itemView.findViewById(R.id.home_carousel_cover_section_actions)
    private val mainItemView = itemView.findViewById<View>(R.id.home_carousel_cover_main_item)
    private val mainImageView: FLMediaView = itemView.findViewById(R.id.home_carousel_cover_main_image)
    private val videoIconView: View = itemView.findViewById(R.id.home_carousel_cover_main_video_icon)
    private val playbackDurationView: TextView = itemView.findViewById(R.id.home_carousel_cover_main_playback_duration)
    private val titleView: TextView = itemView.findViewById(R.id.home_carousel_cover_main_title)
    private val publisherAvatarView: FLMediaView = itemView.findViewById(R.id.home_carousel_cover_main_publisher_avatar)
    private val publisherNameView: TextView = itemView.findViewById(R.id.home_carousel_cover_main_publisher_name)
    private val overflowView: View = itemView.findViewById(R.id.home_carousel_cover_main_overflow)
    private val paywallIndicatorView: PaywallIndicatorView = itemView.findViewById(R.id.home_carousel_cover_paywall_indicator)
    private val detailContainer: View = itemView.findViewById(R.id.home_carousel_cover_main_storyboard_detail_container)
    /**
     * Looked up inside detailContainer rather than itemView, so this id resolves within that
     * container; each small holder looks up the same id inside its own detail view.
     */
    private val itemTypeView: TextView = detailContainer.findViewById(R.id.franchise_carousel_item_type)
    private val curatedByView: View = itemView.findViewById(R.id.home_carousel_cover_main_curated_by)

    /**
     * Left and right holders wrap sub-views of this card's layout and are rebound on every bind
     * with sortedItems[1] and sortedItems[2].
     */
    private val leftItemHolder = SmallItemViewHolder(itemView.findViewById(R.id.home_carousel_cover_left_item))
    private val rightItemHolder = SmallItemViewHolder(itemView.findViewById(R.id.home_carousel_cover_right_item))

    init {
        val mainSection = parentSection ?: section
        logoView.visibility = if (mainSection.isCoverStoriesFeed) View.VISIBLE else View.GONE

        // section actions are only offered for personalize-for-you, dynamic or the user's own sections
        if (mainSection.isPersonalizeForYou || mainSection.meta.dynamicFeed || FlipboardManager.instance.currentUser.sections.contains(mainSection)) {
            sectionActionsView.visibility = View.VISIBLE
            // Cover stories, topic feeds and boards that are not empty get the personalize icon on
            // a semi-transparent circle; every other qualifying section gets the container actions
            // icon, with no background set here.
            if (mainSection.isCoverStoriesFeed || mainSection.isTopicFeed || (mainSection.isBoard() && !mainSection.isEmptyBoard())) {
                sectionActionsView.setImageResource(R.drawable.cover_stories_personalize)
                sectionActionsView.setBackgroundResource(R.drawable.compat_circle_semi_transparent_black_background)
            } else {
                sectionActionsView.setImageResource(R.drawable.container_actions_icon)

            }
            sectionActionsView.setOnClickListener { onSectionActionsClick(it) }
        } else {
            sectionActionsView.visibility = View.GONE
        }
        mainItemView.setOnClickListener { onMainItemClick(it) }
        publisherAvatarView.setOnClickListener { onMainLinkClick(it) }
        overflowView.setOnClickListener { onMainOverflowClick(it) }
        paywallIndicatorView.setOverlay(true)

        // Each action string emitted on the dismissal stream is passed to showPersonalizeTip; the
        // subscription is bound to the activity found from the parent context, and the cast throws
        // ClassCastException if that activity is not a FlipboardActivity.
        UserCommsManager.dismissalSubject
                .asObservable()
                .doOnNext { action -> showPersonalizeTip(parent, mainSection, action) }
                .bindTo(BottomSheetUtil.findActivity(parent.context) as FlipboardActivity)
                .subscribe(EditionChangedEvent())
    }

    private fun onSectionActionsClick(view: View) {
        actionHandler.openSectionMenu(view, "home_carousel")
    }

    private fun onMainItemClick(view: View) {
        // Passes the whole card view as the anchor, whereas the small items pass the view that was
        // clicked.
        actionHandler.onItemClicked(mainItem.validItem, itemView, "layout")
    }

    private fun onMainLinkClick(view: View) {
        // Does nothing when the main item has no section link.
        mainItem.sectionLink?.let { actionHandler.openSubsection(it) }
    }

    private fun onMainOverflowClick(view: View) {
        // Throws ClassCastException if the legacy item is not a FeedItem.
        val item = mainItem.validItem.legacyItem as FeedItem
        actionHandler.showOverflowMenu(item, view, itemView, true, true, true)
    }

    private fun showPersonalizeTip(parent: ViewGroup, mainSection: Section, action: String) {
        // Only this action string shows the tip, anchored to the section-actions button; any other
        // action is ignored.
        if (action == "topic_added_personalize_tip") {
            UserCommsManager.showPersonalizeTip(BottomSheetUtil.findActivity(parent.context) as FlipboardActivity, sectionActionsView)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The smart cast throws if the package item is not a CarouselCoverItem, and sortedItems
        // needs at least three entries, because indices 0, 1 and 2 are read below.
        packageItem as CarouselCoverItem
        mainItem = packageItem.sortedItems[0] as CoverItem

        val context = itemView.context
        ImageManager.with(context).loadValid(mainItem.image).into(mainImageView)

        videoIconView.visibility = if (mainItem.hasVideo) View.VISIBLE else View.GONE
        setTextOrHide(playbackDurationView, mainItem.durationText)
        setTextOrHide(titleView, mainItem.title)

        // Unlocked items show their cover image as the avatar, locked ones show the section link's
        // image; when the chosen image is null, for example a locked item with no section link,
        // the avatar is hidden.
        val publisherImage = if (mainItem.isUnlocked) mainItem.coverImage else mainItem.sectionLink?.image
        publisherImage?.let {
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.with(context)
                    .loadValid(it)
                    .placeholderRes(R.drawable.gray_medium_high)
                    .withDefaultBorder()
                    .into(publisherAvatarView)
        } ?: run {
            publisherAvatarView.visibility = View.GONE
        }
        publisherNameView.text = mainItem.publisherName

        // A resource id of 0 leaves that slot empty, so a badged but unverified publisher gets a
        // star at the start and nothing at the end; relative bounds swap start and end in
        // right-to-left layouts.
        val leftDrawableId = if (mainItem.hasBadge()) R.drawable.provider_star else 0
        val rightDrawableId = if ((mainItem.validItem.legacyItem as FeedItem).verifiedType != null) R.drawable.verified else 0
        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawableId, 0, rightDrawableId, 0)

        val sort = packageItem.sortedItems
        leftItemHolder.bind(sort[1] as CoverItem)
        rightItemHolder.bind(sort[2] as CoverItem)

        // Passes null for the storyboard view because the main card has none, so bindDetail skips
        // that image.
        bindDetail(mainItem, detailContainer, curatedByView, null, itemTypeView, paywallIndicatorView)
    }

    /**
     * Bind the item type/curated by/paywall indicator views for [item]
     * and the detail view that surrounds the information.
     *
     * @param item                 item to use for content
     * @param detailView           view containing the item type
     * @param curatedByView        view containing the publisher info
     * @param view                 optional view for storyboards
     * @param indicatorTextView    view showing the item type
     * @param paywallIndicatorView view shown for items behind a paywall
     *
     */
    fun bindDetail(item: CoverItem, detailView: View, curatedByView: View,
                   view: FLMediaView?, indicatorTextView: TextView, paywallIndicatorView: View) {
        // Unlocked items show the detail and curated-by views, plus the storyboard image when one
        // is given, and hide the paywall indicator. Locked items hide all of these and show the
        // indicator only when the item has a paywall.
        val context = detailView.context
        if (item.isUnlocked) {
            detailView.visibility = View.VISIBLE
            paywallIndicatorView.visibility = View.GONE

            // The label is set again on every bind, because recycled views may hold text from an
            // earlier item.
            indicatorTextView.text = context.getText(R.string.item_type_label)
            curatedByView.visibility = View.VISIBLE
            if (view != null) {
                view.visibility = View.VISIBLE
                ImageManager.with(context).loadValid(item.image).into(view)
            }
        } else {
            view?.visibility = View.GONE

            paywallIndicatorView.visibility =  if (!item.validItem.hasPaywall) View.GONE else View.VISIBLE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }

    /**
     * Declared inner so it can reach the outer actionHandler and bindDetail; its own itemView
     * parameter shadows the outer holder's itemView.
     */
    private inner class SmallItemViewHolder(private val itemView: View) {
        private lateinit var item: CoverItem
        private val imageView: FLMediaView = itemView.findViewById(R.id.home_carousel_small_item_image)
        private val videoIconView: View = itemView.findViewById(R.id.home_carousel_small_item_video_icon)
        private val playbackDurationView: TextView = itemView.findViewById(R.id.home_carousel_small_item_playback_duration)
        private val titleView: TextView = itemView.findViewById(R.id.home_carousel_small_item_title)
        private val publisherNameView: TextView = itemView.findViewById(R.id.home_carousel_small_item_publisher_name)
        private val overflowView: View = itemView.findViewById(R.id.home_carousel_small_item_overflow)
        private val curatedByView: View = itemView.findViewById(R.id.home_carousel_small_item_curated_by)
        private val paywallIndicatorView: PaywallIndicatorView = itemView.findViewById(R.id.home_carousel_small_item_paywall_indicator)
        private val itemTypeDetailView = itemView.findViewById<View>(R.id.home_carousel_small_item_item_type_detail)
        private val itemTypeView: TextView = itemTypeDetailView.findViewById(R.id.franchise_carousel_item_type)
        private val storyboardImageView: FLMediaView = itemView.findViewById(R.id.home_carousel_small_item_storyboard_image)

        init {
            itemView.setOnClickListener { onItemClick(it) }
            overflowView.setOnClickListener { onItemOverflowClick(it) }
            // Small cards use the compact paywall indicator, while the main card sets an overlay
            // style on its indicator instead.
            paywallIndicatorView.useSmallVariant = true
        }

        private fun onItemClick(view: View) {
            actionHandler.onItemClicked(item.validItem, view, "layout")
        }

        private fun onItemOverflowClick(view: View) {
            // This local FeedItem shadows the item field; the cast throws if the legacy item is
            // not a FeedItem.
            val item = item.validItem.legacyItem as FeedItem
            actionHandler.showOverflowMenu(item, view, itemView, true, true, true)
        }

        fun bind(item: CoverItem) {
            this.item = item
            val context = itemView.context
            titleView.text = item.title
            // The thumbnail is hidden for unlocked items as well as image-less ones, and the title
            // then gets 6 lines instead of 3 to fill the space; unlocked items show their image
            // through the storyboard view in bindDetail instead.
            item.image.let { image ->
                if (image == null || item.isUnlocked) {
                    imageView.visibility = View.GONE
                    videoIconView.visibility = View.GONE
                    playbackDurationView.visibility = View.GONE
                    titleView.maxLines = 6
                } else {
                    imageView.visibility = View.VISIBLE
                    videoIconView.visibility = if (item.hasVideo) View.VISIBLE else View.GONE
                    setTextOrHide(playbackDurationView, item.durationText)
                    titleView.maxLines = 3
                    ImageManager.with(context).loadValid(image).into(imageView)
                }
            }
            // The text colour is set after each setTextAppearance, because the appearance call can
            // replace the colour with the style's own; -0x1 is the ARGB int 0xFFFFFFFF, opaque
            // white.
            if (item.isUnlocked) {
                TextViewCompat.setTextAppearance(titleView, R.style.SectionCover_SmallItemTitleLocked)
                titleView.setTextColor(-0x1)
                TextViewCompat.setTextAppearance(publisherNameView, R.style.SectionCover_SmallItemPublisherInfoLocked)
                publisherNameView.setTextColor(-0x1)
            } else {
                // Locked items take the font colour from the theme attribute socialCardFontColor,
                // so both branches must set the colour explicitly when a holder is recycled
                // between the two states.
                TextViewCompat.setTextAppearance(titleView, R.style.SectionCover_SmallItemTitle)
                titleView.setTextColor(context.getThemeDataValue(R.attr.socialCardFontColor))
                TextViewCompat.setTextAppearance(publisherNameView, R.style.SectionCover_SmallItemPublisherInfo)
                publisherNameView.setTextColor(context.getThemeDataValue(R.attr.socialCardFontColor))
            }
            publisherNameView.text = item.publisherName
            val leftDrawableId = if (item.hasBadge()) R.drawable.provider_star else 0
            val rightDrawableId = if ((item.validItem.legacyItem as FeedItem).verifiedType != null) R.drawable.verified else 0
            publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawableId, 0, rightDrawableId, 0)

            // Passes storyboardImageView so an unlocked item's image appears there, since the
            // thumbnail above is hidden for unlocked items.
            bindDetail(item, itemTypeDetailView, curatedByView, storyboardImageView, itemTypeView, paywallIndicatorView)
        }
    }
}
