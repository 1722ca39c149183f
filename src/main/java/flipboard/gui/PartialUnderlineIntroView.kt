package flipboard.gui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.FrameLayout
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes

/**
 * An intro view whose title has an underlined part drawn by [FLPartialUnderlineTextView], with a continue button.
 *
 * @see FLPartialUnderlineTextView
 */
class PartialUnderlineIntroView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Bound by id from the inflated layout, so it is only usable after the inflate call in init
     * has run.
     */
    val continueButton: IconButton by bind(IdRes.continueButton)
    init {
        inflate(context, StringIds.partialUnderlineIntroView, this)
        val partialUnderlineTextView = checkNotNull(findViewById<FLPartialUnderlineTextView>(IdRes.underlineTitle))
        // convert html to readable text
        val fullHtmlString = context.getString(StringRes.titleDiscoverAndShare)
        // The parsed spans carry offsets into the plain text, so they line up with the text set on
        // the next line and not with the raw HTML.
        val span = Html.fromHtml(fullHtmlString)
        partialUnderlineTextView.text = span.toString()
        // the first span marks the part of the title to underline
        val spans = span.getSpans(0, fullHtmlString.length, Any::class.java)
        // Without any markup span, no underline bounds are set.
        if (spans.isNotEmpty()) {
            val startIndex = span.getSpanStart(spans[0])
            val endIndex = span.getSpanEnd(spans[0])

            // getSpanStart and getSpanEnd return -1 for a span that is not attached to this text.
            if (startIndex != -1 && endIndex != -1) {
                partialUnderlineTextView.setUnderlineLowerBound(startIndex)
                partialUnderlineTextView.setUnderlineUpperBound(endIndex)
            }
        }
    }
}
