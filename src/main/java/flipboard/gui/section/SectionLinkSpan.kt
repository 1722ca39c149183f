package flipboard.gui.section

import android.text.TextPaint
import android.view.View
import flipboard.model.FeedSectionLink
import flipboard.util.FLTextUtil

/**
 * A small subclass of ClickableSpan so that we can get a reference to [itemActionBarAttribution],
 * in order to launch a Section from where the link was tapped
 */
internal class SectionLinkSpan(color: Int,
                               private val link: FeedSectionLink,
                               private val itemActionBarAttribution: ItemActionBarAttribution)
    : FLTextUtil.ColoredClickableSpan(color) {

    /**
     * The Context comes from the attribution view at tap time, so the span holds no Context of its
     * own.
     */
    override fun onClick(view: View) {
        SectionLauncher.fromSectionLink(link)
                .launch(itemActionBarAttribution.context, "layout")
    }

    /**
     * Does not call super, so only [color] is applied: no underline or default link color.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
    }
}
