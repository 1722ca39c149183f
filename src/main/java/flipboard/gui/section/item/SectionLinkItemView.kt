/*
 * Renders a feed item that links to another section: tile image, title, optional author line and
 * description, plus a follow button and an action bar. bind fills the text and image first. Only
 * when the item carries a link that toValidSectionLink accepts does it resolve that section for
 * the current user and wire the follow button and action bar to it. Follow button visibility is
 * decided once after inflation from the sign-in state. The content container's top padding comes
 * from onPageOffsetChange or setIsFullBleed, whichever ran last.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.android.util.MessageFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ViewBindings
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringRes
import app.ads2.ImageManager

internal class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ItemView {

    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    private val image: FLMediaView by ViewBindings.bindView(this, IdRes.section_link_image)
    private val name: FLTextView by ViewBindings.bindView(this, IdRes.section_link_name)
    private val author: FLTextView by ViewBindings.bindView(this, IdRes.section_link_author)
    private val description: FLTextView by ViewBindings.bindView(this, IdRes.section_link_description)
    private val followButton: FollowButton by ViewBindings.bindView(this, IdRes.follow_button)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, IdRes.item_action_bar)
    private val contentContainer: ViewGroup by ViewBindings.bindView(this, IdRes.section_link_content_container)

    override fun getView(): View = this

    override fun isFullBleed(): Boolean { return true }

    fun findActionView(component: Int): View? {
        // Only component 0 maps to a view, the action bar's visible flip button. Any other value
        // yields null, so setActionClickListener does nothing for it.
        return if (component == 0) itemActionBar.getVisibleFlipButton(component) else null
    }

    override fun setActionClickListener(component: Int, listener: View.OnClickListener) {
        findActionView(component)?.setOnClickListener(listener)
    }

    override fun onPageOffsetChange(inset: Int): Boolean {
        contentContainer.setPadding(0, inset, 0, 0)
        return true
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        ImageManager.with(context).load(item.section?.tileImage).into(image)
        name.setText(item.title)
        val authorName = item.authorDisplayName
        if (authorName != null) {
            // The author name is substituted into a localized format string. A null name sets the
            // line to GONE so it takes no space.
            author.text = MessageFormatter.format(resources.getString(StringRes.section_link_author_format), authorName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val detailSectionLink = item.detailSectionLink
        val description = item.section?.description
        if (null != description) {
            this.description.setText(description)
            this.description.visibility = View.VISIBLE
        } else {
            this.description.visibility = View.GONE
        }

        followButton.setButtonCentered(true)
        followButton.setInverted(true)
        // Stops here when the link is missing or invalid. The text above has already been updated,
        // but the follow button's section and the action bar keep their earlier binding.
        val validLink = detailSectionLink?.toValidSectionLink() ?: return
        val detailSection = FlipboardManager.instance.currentUser.getSectionByLink(validLink)
        val flintAd = item.flintAd
        if (flintAd != null) {
            // Ad metrics are copied onto the resolved section only when the item carries a flint
            // ad; otherwise the section's existing metrics stay.
            detailSection.adMetrics = flintAd.metricValues
        }
        followButton.setSection(detailSection)
        followButton.ad = flintAd
        // The feed id comes from the section being shown, not from the linked section.
        followButton.setFeedId(section.remoteId)

        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // show follow button depending on sign-in status
        followButton.from = "section_item"
        // Checked once after inflation: signed-out users see the button, logged-in users get GONE,
        // and later sign-in changes are not picked up here.
        followButton.visibility = when (FlipboardManager.instance.currentUser.isLoggedIn) {
            false -> View.VISIBLE
            else -> View.GONE
        }
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Extra top padding applies only for full bleed on non-phone devices; otherwise the
        // padding resets to 0. Either way it replaces any inset set by onPageOffsetChange.
        val insetTop = if (isFullBleed && FlipboardManager.instance.isNotPhone)
            resources.getDimensionPixelSize(DrawableIds.full_bleed_top_padding)
        else 0

        contentContainer.setPadding(0, insetTop, 0, 0)
    }
}
