/*
 * Binds a feed item and its section to a vertical bar of action buttons, a social count line, an
 * attribution view and a caption, and keeps them in step with the item's commentary. bind must run
 * first: it stores the item and section, looks up a config service, chooses which buttons show and
 * wires click listeners that go to SocialHelper or the overflow menu. While attached, the bar
 * observes the primary item's commentary and, through a second observer, the like item, and both
 * repost their updates to the main thread. Detaching removes both observers. Each measure pass
 * decides again whether the caption and the comment box decoration are shown.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.gui.viewProperty
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.res3.ColorIds
import app.res3.ColorRes
import app.res3.ColorRes2
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import app.ads2.ShareUtils
import app.ads2.SocialHelper
import app.ads2.findActivity
import app.android.util.MessageFormatter
import flipboard.gui.section.SectionCoverUtil.formatCount
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue

/** A view consisting of the button at the bottom of each item used to repost and show user engagement  */
class ItemActionBar
        (context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    // Set only by bind and null before it; every click handler checks both item and section for
    // null and does nothing if either is missing.
    var item: FeedItem? = null
    var section: Section? = null
    // Kept so setInverted can skip repeated calls, and passed to ShareUtils so the button states
    // match the current colors.
    private var inverted = false

    /** The Flipboard SocialService (twitter, instagram, etc...) that is active on this bar, if one is.  */
    private var config: ConfigService? = null
    /** If we have a commentary item we update the view based on its changes  */
    private var hasSocialSource: Boolean = false
    // The setter only switches the decoration between VISIBLE and GONE. bindCaption and onMeasure
    // both assign it, and the onMeasure result wins on the next layout.
    var showCommentBoxDecoration: Boolean = false
        set(show) {
            commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
        }
    // These views come from the layout that init inflates, so they can only be read once init has
    // run.
    private val flipButton by viewProperty<FLChameleonImageView>(IdRes.s7)
    private val shareButton by viewProperty<FLChameleonImageView>(IdRes.w7)
    private val likeButton by viewProperty<FLChameleonImageView>(IdRes.t7)
    private val moreButton by viewProperty<FLChameleonImageView>(IdRes.u7)
    private val socialTextView by viewProperty<FLTextView>(IdRes.x7)
    val attribution by viewProperty<ItemActionBarAttribution>(IdRes.p7)
    private val captionView by viewProperty<FLTextView>(IdRes.q7)
    val commentBoxDecorationView by viewProperty<CommentBoxDecorationView>(IdRes.r7)

    /** Refreshes the button states when the liked item's commentary changes  */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        // Refreshes the button states when the like item changes. runOnMainOrPost makes sure the
        // view calls happen on the main thread.
        override fun onCommentaryChanged(item: FeedItem) {
            FlipboardManager.instance.runOnMainOrPost { updateButtonVisibility() }
        }
    }

    init {
        // The layout is inflated into this view itself, so the children above resolve against it.
        LayoutInflater.from(context).inflate(StringIds.w1, this)
        orientation = VERTICAL

        setBackgroundResource(ColorIds.q1)
    }

    fun setInverted(inverted: Boolean) {
        // Nothing happens when the value is unchanged. Otherwise the button states, text colors,
        // attribution and decoration are all updated to the new inversion.
        if (inverted != this.inverted) {
            this.inverted = inverted
            updateButtonVisibility()
            val headerTextColor = if (inverted) context.getColorCompat(ColorRes2.U) else context.getThemeDataValue(ColorRes.l)
            socialTextView.setTextColor(headerTextColor)
            attribution.inverted = this.inverted
            captionView.setTextColor(headerTextColor)
            captionView.updateSpanColors(inverted)
            commentBoxDecorationView.inverted = inverted
        }
    }

    private fun openItem() {
        // The cast throws if the view's context is not a FlipboardActivity.
        val activity = context as FlipboardActivity
        val item = item
        val section = section
        if (item != null && section != null) {
            SocialHelper.shareItemSheet(activity, item, section, "layout")
        }
    }

    private fun openFlipboardLike() {
        val activity = context as FlipboardActivity
        val item = item
        val section = section
        // Liking is only possible when the item exposes itemForFlipboardLike.
        val socialItem = item?.itemForFlipboardLike
        if (item != null && section != null && socialItem != null) {
            SocialHelper.likeItemFromView(activity, section, item, socialItem, "layout", this)
        }
    }

    fun getVisibleFlipButton(depth: Int): View? =
            if (depth == 0 && flipButton.visibility != View.GONE)
                flipButton
            else
                null


    fun bindCaption(item: FeedItem?, content: String?) {
        captionView.text = content
        // A null caption hides the decoration and clears the click listener. Comments open only
        // when item, section and content are all present.
        showCommentBoxDecoration = (content != null)
        val section = section
        if (item != null && section != null && content != null) {
            captionView.setOnClickListener {
                SocialHelper.openComments(item, section, getContext() as FlipboardActivity, "layout_item", false)
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        var socialServiceName: String? = item.socialServiceName()
        // Falls back to the "flipboard" service name so config lookup always has a key.
        if (socialServiceName == null) {
            socialServiceName = "flipboard"
        }
        val flipboard = FlipboardManager.instance
        config = flipboard.getConfigService(socialServiceName)
        flipButton.tag = item
        // The like button shows only when a like item exists and the current user is not
        // anonymous.
        setVisibleOrGone(likeButton, item.itemForFlipboardLike != null && !flipboard.currentUser.isAnonymous)
        setVisibleOrGone(flipButton, item.canShareLink)
        setVisibleOrGone(shareButton, item.canShareUrl())
        // Runs after config is assigned, because updateButtonVisibility does nothing while config
        // is null.
        updateButtonVisibility()
        val primItem = item.primaryItem
        val service = primItem.service
        // True when the primary item has a social id or its service is "flipboard". The attach and
        // detach methods read the same flag to decide whether to register and remove observers.
        hasSocialSource = primItem.feedItemSocialId != null || (service != null && service == "flipboard")
        if (hasSocialSource) {
            updateSocialText(item.primaryItem)
        }

        if (item.canReply) {
            socialTextView.visibility = View.VISIBLE
            // The final argument is true only when the social text currently shows the
            // StringRes.Qd fallback, that is, when no counts were rendered.
            socialTextView.setOnClickListener { SocialHelper.openComments(item, section, getContext() as FlipboardActivity, "layout_item", socialTextView.text == context.getString(StringRes.Qd)) }
        } else {
            // INVISIBLE, unlike GONE, keeps the text view's space in the layout.
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }


        // Attribution with referrers takes precedence. Status items get a plain bind, and all
        // other items hide the attribution.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attribution.bindWithReferrers(section, item)
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attribution.bind(section, item)
        } else {
            attribution.visibility = View.GONE
        }

        bindCaption(item, item.captionText)
        likeButton.setOnClickListener { openFlipboardLike() }
        moreButton.setOnClickListener { showMoreMenu() }
        shareButton.setOnClickListener { openItem() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasSocialSource) {
            if (item != null) {
                // Registers this view for primary-item commentary and refreshes the text at once,
                // since counts may have changed while the view was detached.
                item!!.primaryItem.addObserver(this)
                updateSocialText(item!!.primaryItem)
            }
            item?.let {
                val flBacksideItem = it.itemForFlipboardLike
                flBacksideItem?.addObserver(commentaryObserver)
            }
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Rebuilds the social text for the item that changed, on the main thread.
        FlipboardManager.instance.runOnMainOrPost { updateSocialText(item) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialSource) {
            // Mirrors the registration in onAttachedToWindow, so hasSocialSource and the item must
            // still match what they were at attach time.
            item?.let { it.primaryItem?.removeObserver(this) }
            item?.let {
                val flBacksideItem = it.itemForFlipboardLike
                flBacksideItem?.removeObserver(commentaryObserver)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 400 dp converted to pixels; at a density of 2.0 that is 800 px. The caption shows only
        // when the height spec's size is above this and the caption is not empty. This is set
        // before super.onMeasure so the visibility change is counted in the measurement.
        val maxCardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics)
        val longVideoWithDescription = View.MeasureSpec.getSize(heightMeasureSpec) > maxCardHeight && captionView.text.isNotEmpty()
        captionView.isVisible = longVideoWithDescription
        showCommentBoxDecoration = longVideoWithDescription
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun showMoreMenu() {
        val section = section
        val item = item
        if (section != null && item != null) {
            FeedItemLessLikeThisOptions.showOverflowMenu(findActivity(), moreButton, item, section)
        }
    }

    private fun updateSocialText(item: FeedItem) {
        // Empty or null count strings are filtered out before joining, so with comments only, no
        // separator appears. When nothing remains, twitter items show StringRes.E9 formatted with
        // the capitalized service name, and all others show StringRes.Qd.
        val commentary = item.commentary

        // Build a list of textNodes to connect with the separator
        val nodes = listOf(
                formatCount(resources, commentary.getCountForType("comments"), StringRes.d1, StringRes.e1),
                formatCount(resources, commentary.getCountForType("likes"), StringRes.P5, StringRes.O5))
                .filter { it?.isNotEmpty() == true }

        val textNodes = nodes.joinToString(context.resources.getString(StringRes.o0))
        val commentOrText = if ("twitter" == item.socialServiceName()) {
            MessageFormatter.format(context.getString(StringRes.E9), item.socialServiceName()?.capitalize())
        } else {
            context.getString(StringRes.Qd)
        }
        socialTextView.text = if (textNodes.isBlank()) commentOrText else textNodes
    }

    private fun updateButtonVisibility() {
        // Does nothing until bind has set config. The like button follows the like item's isLiked,
        // and the other three buttons are always drawn in the not-liked state.
        if (config != null) {
            item?.let {
                val flBacksideItem = it.itemForFlipboardLike
                flBacksideItem?.let {
                    ShareUtils.setLikedState(likeButton, inverted, flBacksideItem.isLiked)
                }
            }
            ShareUtils.setLikedState(flipButton, inverted, false)
            ShareUtils.setLikedState(moreButton, inverted, false)
            ShareUtils.setLikedState(shareButton, inverted, false)
        }
    }

    /**
     * Set the visibility of a given view to Visible or Gone
     */
    private fun setVisibleOrGone(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
