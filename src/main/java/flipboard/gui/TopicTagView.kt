/*
 * Shows a topic name in upper case with a small hash in front, coloured from one of three text and
 * background pairs. Which pair is used depends on the selected and inverted flags. The resource
 * ids start at defaults, XML attributes can replace them during construction, and updateAppearance
 * applies them; both flag setters reapply only when the value changes. bindTopic sets the text and
 * a click listener that launches the topic section with the item's ad. Press scaling runs only
 * when touchScalingEnabled is true.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import app.ads2.PressScaleAnimator
import app.ads2.prependSmallHash
import app.android.util.getColorCompat
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.res3.ColorIds
import resources.ColorRes
import app.res3.StyleableIds

/**
 * The simple view that displays a topic hashtag.
 */
class TopicTagView(context: Context, attrs: AttributeSet) : FLTextView(context, attrs, 0) {
    /**
     * setSelected and isSelected are overridden to use only this field, so View's own selected
     * state is never changed by them.
     */
    private var selected = false

    /**
     * Defaults used when the XML gives no value for the attribute.
     */
    private var selectedBackgroundRes = ColorIds.topic_tag_selected_background
    private var backgroundRes = ColorIds.topic_tag_background
    private var invertedBackgroundRes = ColorIds.topic_tag_inverted_background
    private var textColorRes = ColorRes.topic_tag_default_text

    /**
     * Changing it repaints at once, but selected still takes priority over it.
     */
    var inverted: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateAppearance(value, selected)
            }
        }

    private val defaultTextSize: Float = 12f
    /**
     * Built for this view with 0.95f and 100L; it is given touch events only when
     * touchScalingEnabled is on.
     */
    private val touchScaler: PressScaleAnimator = PressScaleAnimator(this, 0.95f, 100L)

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END

        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.normalBold

        // Property initializers and init blocks run in source order, so this must stay below
        // defaultTextSize and the resource fields; read any earlier, defaultTextSize would still
        // be 0f.
        applyStyleAttributes(attrs, 0)
    }

    private fun applyStyleAttributes(attrs: AttributeSet, defStyleAttr: Int) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, StyleableIds.TopicTagView, defStyleAttr, 0)
        // -1 marks the attribute as absent: the default is then 12sp, and otherwise the pixel size
        // is passed on.
        val nextTextSize = typedArray.getDimensionPixelSize(StyleableIds.TopicTagView_textSize, -1)
        when (nextTextSize) {
            -1 -> setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultTextSize)
            else -> applyTextSize(TypedValue.COMPLEX_UNIT_PX, nextTextSize)
        }
        selectedBackgroundRes = typedArray.getResourceId(StyleableIds.TopicTagView_selectedBackground, selectedBackgroundRes)
        backgroundRes = typedArray.getResourceId(StyleableIds.TopicTagView_defaultBackground, backgroundRes)
        invertedBackgroundRes = typedArray.getResourceId(StyleableIds.TopicTagView_invertedBackground, invertedBackgroundRes)
        textColorRes = typedArray.getResourceId(StyleableIds.TopicTagView_textColor, textColorRes)
        // Both flags are still false at this point, so the default text and background pair is
        // applied.
        updateAppearance(inverted, selected)
        typedArray.recycle()
    }

    private fun updateAppearance(invertedValue: Boolean, selectedValue: Boolean) {
        val nextTextColorRes: Int
        val nextBackgroundRes: Int
        // Selected beats inverted: with both true the selected background is used, and both cases
        // use the highlighted text colour.
        when {
            selectedValue -> {
                nextTextColorRes = ColorRes.topic_tag_highlighted_text
                nextBackgroundRes = selectedBackgroundRes
            }
            invertedValue -> {
                nextTextColorRes = ColorRes.topic_tag_highlighted_text
                nextBackgroundRes = invertedBackgroundRes
            }
            else -> {
                nextTextColorRes = textColorRes
                nextBackgroundRes = backgroundRes
            }
        }
        setTextColor(context.getColorCompat(nextTextColorRes))
        setBackgroundResource(nextBackgroundRes)
    }

    private fun onTopicClick(topicSectionLink: FeedSectionLink, item: FeedItem, section: Section?, view: View) {
        // Launches the topic section with the item's ad and the "topic_tag" label.
        SectionLauncher.factory.fromSectionLinkWithAd(topicSectionLink, item.flintAd, section).launch(context, "topic_tag")
    }

    /** Set the value of the topic text, transforming the value as needed. */
    fun setTopicText(topicDisplayName: String) {
        // Uppercases using the view's text locale before adding the hash, so "travel" is shown as
        // TRAVEL behind the small hash.
        text = topicDisplayName.toUpperCase(textLocale).prependSmallHash()
    }

    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        val topicTitle = topicSectionLink.title
        setTopicText(topicTitle)
        // Replaces any earlier listener; the section and item are captured as they were at bind
        // time.
        setOnClickListener {
            onTopicClick(topicSectionLink, item, section, it)
        }
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setSelected(value: Boolean) {
        if (selected != value) {
            selected = value
            updateAppearance(inverted, value)
        }
    }

    var touchScalingEnabled: Boolean = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            touchScaler.onTouchEvent(event)
        }
        // The scaler sees the event first, then the base class still handles clicks and supplies
        // the return value.
        return super.onTouchEvent(event)
    }
}
