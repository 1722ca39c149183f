/*
 * A custom MarginLayout row for a suggested section: a title with a prepended hash and a
 * follower-count subtitle stacked on the left, with the follow button pinned top right. Measuring
 * sizes the follow button first and reserves its width for the two text views. bind looks the
 * section up through the current user. Only when that lookup succeeds does it wire the follow
 * button, the onFollow callback and a tap that opens the section.
 */
package app.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ads2.prependHash
import app.android.util.MessageFormatter
import app.android.util.setTextOrHide
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import flipboard.gui.FollowButton
import flipboard.gui.MarginLayout
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.section.SectionLauncher as SectionLinks
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class SuggestedSectionView(context: Context) : MarginLayout(context) {
    private val titleView: TextView by bindView(IdRes.suggested_section_title)
    private val subtitleView: TextView by bindView(IdRes.suggested_section_subtitle)
    private val followButton: FollowButton by bindView(IdRes.suggested_section_follow_button)
    /**
     * Called with this view when the follow button is clicked.
     */
    var onFollow: ((SuggestedSectionView) -> Unit)? = null

    /**
     * The last item passed to bind, kept public for the owner to read.
     */
    var item: SectionLinkItem<FeedItem>? = null

    init {
        LayoutInflater.from(context).inflate(StringIds.suggested_section_view, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop
        // Bounds are relative to this view: right - left is its width, minus right padding.
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom
        val x = paddingLeft

        // layoutTop returns the height it consumed, so y advances and the subtitle sits below the
        // title.
        y += MarginLayout.layoutTop(titleView, y, x, contentRight, Gravity.LEFT)
        y += MarginLayout.layoutTop(subtitleView, y, x, contentRight, Gravity.LEFT)
        // The button hugs the right content edge, top-aligned between the top padding and the
        // content bottom.
        MarginLayout.layoutRight(followButton, contentRight, paddingTop, contentBottom, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        val followWidth = MarginLayout.measuredWidthWithMargins(followButton)
        // followWidth counts as width already used, so the texts are measured to stop before the
        // button.
        measureChildWithMargins(titleView, widthMeasureSpec, followWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, followWidth, heightMeasureSpec, 0)

        // With 16px padding each side, a 40px title, a 30px subtitle and a 48px button, height =
        // 32 + max(70, 48) = 102.
        val height =
                paddingTop + paddingBottom + Math.max(
                MarginLayout.measuredHeightWithMargins(titleView) + MarginLayout.measuredHeightWithMargins(subtitleView),
                MarginLayout.measuredHeightWithMargins(followButton)
        )
        // The width is always the spec size, whatever the spec mode.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                height
        )
    }

    fun bind(sectionLinkItem: SectionLinkItem<FeedItem>, parentSection: Section?) {
        this.item = sectionLinkItem
        // Null when the user has no section for this link; then this call neither configures the
        // follow button nor sets any click listener.
        val suggestedSection = FlipboardManager.instance.currentUser.getSectionByLink(sectionLinkItem.sectionLink)
        titleView.text = sectionLinkItem.title.prependHash()
        // No subtitle when the follower count is missing or zero
        val subtitle = sectionLinkItem.followers?.takeIf { it != 0 }?.run {
            if (this == 1) {
                context.getString(StringRes.contact_list_subtitle_1_follower)
            } else {
                MessageFormatter.format(context.getString(StringRes.contact_list_subtitle_followers, SectionCoverUtil.formatCompactNumber(this.toLong())))
            }
        }
        subtitleView.setTextOrHide(subtitle)
        if (suggestedSection != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(suggestedSection)
            // The feed id is set only when both the parent section and its remoteId exist.
            parentSection?.remoteId?.let { followButton.setFeedId(it) }

            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }
            setOnClickListener {
                SectionLinks.fromSection(suggestedSection).open(
                        context,
                        "follow_discovery"
                )
            }
        }
    }
}
