/*
 * Renders one storyboard feed card: a tile image, a title, an optional description, an author row,
 * an action bar, a carousel type label and, for brand-sponsored content, a sponsor header. bind
 * keeps the payload in item and fills every view from contentItem, which is the referred item when
 * there is one. getItem, ad-impression tracking and the sponsor-logo theme check read item, while
 * everything on screen reads contentItem. bind must succeed before getItem, trackAdImpression or
 * any click handler runs, because both lateinit fields stay unset until then. Colors follow the
 * tile image's background hint when there is one and theme attributes otherwise.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import listeners.ActiveStateListener
import app.android.util.getThemeDataValue
import app.android.util.isInDarkTheme
import app.android.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ActivityIntents
import res.R
import app.ads2.ImageManager
import app.ads2.SectionLinkResolver
import app.ads2.findActivity

class StoryboardItemView(context: Context) : ConstraintLayout(context), ItemView,
    ActiveStateListener {
    /**
     * Inflating with this as the root attaches the layout to this view and returns the root, so
     * the lookups below search the inflated children.
     */
    private val storyboardItemLayout = LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    private val storyboardImage = findViewById<FLMediaView>(R.id.storyboard_item_image)
    private val storyboardTitle = findViewById<TextView>(R.id.storyboard_item_title)
    private val storyboardDescription = findViewById<TextView>(R.id.storyboard_item_description)

    private val sponsoredStoryboardHeader: View = storyboardItemLayout.findViewById(R.id.sponsored_storyboard_header)
    private val sponsoredBrandName = sponsoredStoryboardHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsoredImage: ImageView = sponsoredStoryboardHeader.findViewById(R.id.sponsored_gateway_header_image)
    private val sponsoredPresentedBy = sponsoredStoryboardHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val sponsoredOpenView = sponsoredStoryboardHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)

    private val storyboardItemHeaderDetailContainer: View = storyboardItemLayout.findViewById(R.id.storyboard_item_header_detail_container)
    private val carouselItemType: TextView = storyboardItemHeaderDetailContainer.findViewById(R.id.franchise_carousel_item_type)

    private val storyboardPublisherDetailContainer: View = storyboardItemLayout.findViewById(R.id.storyboard_publisher_detail_container)
    private val authorAvatar: FLMediaView = storyboardPublisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatedBy: TextView = storyboardPublisherDetailContainer.findViewById(R.id.storyboard_item_curated_by)
    private val curatorName: TextView = storyboardPublisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)

    private val contentBackground: View = findViewById(R.id.storyboard_item_content_background)
    private val actionBar: ItemActionBar = findViewById(R.id.storyboard_item_action_bar)

    /**
     * Holds the payload exactly as bound. contentItem holds whatever is actually displayed, which
     * is either this item or the item it refers to.
     */
    private lateinit var item: FeedItem
    private lateinit var contentItem: FeedItem

    override fun getView(): StoryboardItemView = this

    /**
     * The color-hint check here reads the outer item's section, while setupTileImage reads
     * contentItem's section and also consults render hints. If the chosen URL is null, the logo
     * view is hidden.
     */
    private fun loadSponsorLogo() {
        // The light-mode logo is only used on an untinted background in a light theme
        val sponsoredImageUrl: String? = if (item.section?.tileImage?.backgroundColorHint == null && !context.isInDarkTheme()) {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        }else {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        }
        if (sponsoredImageUrl != null) {
            ImageManager.with(context)
                .load(sponsoredImageUrl)
                .fitCenter()
                .into(sponsoredImage)
        } else {
            sponsoredImage.visibility = GONE
        }
    }

    /**
     * Only index 0 maps to a view, the action bar's visible flip button. Any other index gives
     * null, so setActionClickListener ignores it.
     */
    fun getActionView(index: Int): View? {
        return if (index == 0) actionBar.getVisibleFlipButton(index) else null
    }

    override fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {
        getActionView(index)?.setOnClickListener(onClickListener)
    }

    /**
     * The page offset becomes the image's top margin. The method always reports true.
     */
    override fun onPageOffsetChange(offset: Int): Boolean {
        (storyboardImage.layoutParams as ViewGroup.MarginLayoutParams).topMargin = offset
        return true
    }

    private fun openSponsorUrl(view: View) {
        // With clickout set, the sponsor URL goes to an external ACTION_VIEW intent, which starts
        // only if some activity can resolve it and otherwise does nothing. Without clickout, the
        // URL is opened through ActivityIntents with the "layout" argument.
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(contentItem.sponsorUrl))

            if (intent.resolveActivity(context.packageManager) != null) {
                findActivity().startActivity(intent)
            }
        } else {
            ActivityIntents.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    private fun openAuthorSection(authorSectionLink: ValidSectionLink, view: View) {
        SectionLauncher.fromValidSectionLink(authorSectionLink)
            .launch(context, "sectionLink")
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            authorAvatar.visibility = GONE
        } else {
            authorAvatar.visibility = VISIBLE
            ImageManager.with(context)
                .circleCrop()
                .placeholderRes(R.drawable.avatar_default)
                .load(authorImage)
                .intoMediaView(authorAvatar)
        }
    }

    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        storyboardPublisherDetailContainer.setOnClickListener { view -> openAuthorSection(link, view) }
    }

    private fun setupAuthorName(item: FeedItem) {
        // A resource id of 0 means no drawable, so only verified authors get the icon, placed at
        // the end side of the name.
        val verifiedIcon = if (item.verifiedType != null) R.drawable.ic_verified else 0

        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)

        curatorName.setTextOrHide(item.authorDisplayName)
    }

    private fun setupTileImage(item: FeedItem) {
        val section = item.section
        val tileImage = section?.tileImage
        // The image is loaded only when the section has a tile image. Otherwise the view's
        // visibility is left as it was.
        if (tileImage != null) {
            storyboardImage.visibility = VISIBLE
            ImageManager.with(context)
                .load(tileImage)
                .intoMediaView(storyboardImage)
        }

        // The hint survives unless render hints explicitly prefer a neutral background. Because
        // the test is != true, missing hints or a missing flag keep the hint: a hint plus
        // prefersNeutralBackgroundColor=null gives a colored card, while true gives null.
        val colorHint = tileImage?.backgroundColorHint?.takeIf {
            item.getItemRenderHints()?.prefersNeutralBackgroundColor != true
        }

        // A colored background inverts the action bar so it stays legible.
        actionBar.setInverted(colorHint != null)

        // Without a hint, text and button tint are reset to theme colors. With a hint, these
        // colors are not touched here.
        if (colorHint == null) {
            val textColorRes = context.getThemeDataValue(R.attr.textPrimary)
            curatedBy.setTextColor(textColorRes)
            sponsoredPresentedBy.setTextColor(textColorRes)
            curatorName.setTextColor(textColorRes)
            storyboardDescription.setTextColor(textColorRes)
            sponsoredBrandName.setTextColor(textColorRes)
            sponsoredOpenView.backgroundTintList =
                ColorStateList.valueOf(context.getThemeDataValue(R.attr.buttonTint))
        }

        contentBackground.setBackgroundColor(
            colorHint ?: context.getThemeDataValue(R.attr.backgroundDefault)
        )

        sponsoredStoryboardHeader.setBackgroundColor(
            colorHint ?: context.getThemeDataValue(R.attr.backgroundDefault)
        )
    }

    override fun bind(arrayIndex: Section?, prevSection: Section?, payload: FeedItem?) {
        // If either argument is null, bind returns before assigning anything, so a first call like
        // that leaves item and contentItem uninitialized.
        if (prevSection == null || payload == null) {
            return
        }
        item = payload

        // If this is a sponsored item or unsponsored item that
        // "refers to" a different item, we want to bind that different item here.
        contentItem = item.refersTo ?: item

        // Example: a sponsored storyboard that is not brand-sponsored gets the
        // advertising-disclosure label. When both flags are true, it gets the plain carousel label
        // and the sponsor header instead.
        val shouldShowFutureAdDisclosure =
            contentItem.isSponsoredStoryboard && !contentItem.isSponsoredByBrand

        val authorSectionLink = SectionLinkResolver.getAuthorSectionLink(contentItem)

        setupTileImage(contentItem)

        storyboardTitle.text = contentItem.title

        // The description appears only when there is no caption text. A non-blank caption hides
        // it.
        if (contentItem.captionText.isNullOrBlank()) {
            storyboardDescription.setTextOrHide(contentItem.description)
        } else {
            storyboardDescription.visibility = GONE
        }

        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)

        // The action bar is bound with the previous section and the displayed item.
        actionBar.bind(prevSection, contentItem)

        val carouselItemTypeText = if (shouldShowFutureAdDisclosure) {
            context.getText(R.string.discover_advertising_disclosure)
        } else {
            context.getText(R.string.carousel_story)
        }
        carouselItemType.setTextOrHide(carouselItemTypeText)

        // Each bind replaces the author row's click listener, so the row opens the current item's
        // author section.
        setupAuthorDetailClickListener(authorSectionLink)

        if (contentItem.isSponsoredByBrand) {
            sponsoredStoryboardHeader.visibility = VISIBLE
            sponsoredBrandName.setTextOrHide(contentItem.sponsoredBy)
            sponsoredPresentedBy.setTextOrHide(context.getText(R.string.discover_presented_by))
            loadSponsorLogo()

            // The open-sponsor affordance and the header's click handler are set only when a
            // sponsor URL is present.
            if (!contentItem.sponsorUrl.isNullOrBlank()) {
                sponsoredOpenView.visibility = VISIBLE
                sponsoredStoryboardHeader.setOnClickListener { view -> openSponsorUrl(view) }
            } else {
                sponsoredOpenView.visibility = GONE
            }
        } else {
            sponsoredStoryboardHeader.visibility = GONE
        }
    }

    override fun getItem(): FeedItem = item

    fun hasOverflowMenu() = false

    override fun trackAdImpression(active: Boolean): Boolean {
        // The ad is taken from the outer item's ad holder, not from contentItem.
        val ad = item.adHolder?.ad
        // The impression is logged at once, only while the card is active and an ad is attached.
        // The active flag is returned unchanged either way.
        if (active && ad != null) {
            AdManager.logImpressionNow(item.impressionValue, AdManager.AdEventType.IMPRESSION,
                    ad.impression_tracking_urls, false, ad, this)
        }
        return active
    }
}
