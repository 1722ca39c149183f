/*
 * Shows a feed item's section link text, with a badge in front when the item's content quality is
 * "high". setItem stores the section and item, picks the badge and builds the text. setInverted
 * rebuilds the text from those stored values in a different colour. The badge is made by
 * createHighContentQualityIcon, tinted with the view's text colours.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue

internal class AttributionPublisher(context: Context, attrs: AttributeSet) : FLTextView(context, attrs), AttributionView {

    private var section: Section? = null
    private var feedItem: FeedItem? = null

    private var inverted: Boolean = false

    /**
     * The badge is created once and reused, so it keeps the tint of the text colours at the time
     * it was created.
     */
    private val highContentQualityIcon: Drawable by lazy { context.createHighContentQualityIcon(this) }

    init {
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.content_icon_padding)
    }

    override fun setItem(section: Section?, item: FeedItem) {
        this.feedItem = item
        this.section = section
        // Any other value, including null, clears the badge.
        val publisherContentQualityIcon = when (item.contentQuality) {
            "high" -> highContentQualityIcon
            else -> null
        }
        // The WithIntrinsicBounds variant sizes the badge from the drawable itself, so its bounds
        // need not be set.
        setCompoundDrawablesRelativeWithIntrinsicBounds(publisherContentQualityIcon, null, null, null)
        updateText()
    }

    private fun updateText() {
        val textColor = when (inverted) {
            true -> context.getColorCompat(R.color.inverted_text)
            else -> context.getThemeDataValue(R.attr.textSecondary)
        }
        setTextColor(textColor)
        // The stored section may be null, and the chosen colour is passed on so the link text
        // matches it.
        val text = SectionCoverUtil.buildSectionLinkText(context, section, feedItem, textColor, true, true, true)
        setText(text)
    }

    override fun setInverted(inverted: Boolean) {
        // The text is rebuilt only when the value actually changes.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}

/** The badge shown before publishers whose content is rated high quality, tinted like the text of [textView]. */
internal fun Context.createHighContentQualityIcon(textView: android.widget.TextView): Drawable {
    // mutate gives this drawable its own state, so tinting it does not change other drawables
    // loaded from the same resource; checkNotNull throws if the resource loads as null.
    val drawable = checkNotNull(getDrawable(R.drawable.high_quality_badge)).mutate()
    drawable.setTintList(textView.textColors)
    return drawable
}
