/*
 * Supplies an empty title list: a count of zero, no images, an empty title, and false for the wide
 * and hidden flags, so any lookup by position returns a neutral value.
 */
package flipboard.gui.board

import flipboard.model.Image

// Title source without any items
internal class EmptySlidingTitleSource : SlidingTitleLayout.TitleElements {
    override fun getFallbackImage(position: Int): Image? {
        return null
    }

    override fun getCount(): Int {
        return 0
    }

    override fun getImage(position: Int): Image? {
        return null
    }

    override fun getTitle(position: Int): CharSequence {
        return ""
    }

    override fun isWide(position: Int): Boolean {
        return false
    }

    override fun isHidden(position: Int): Boolean {
        return false
    }
}
