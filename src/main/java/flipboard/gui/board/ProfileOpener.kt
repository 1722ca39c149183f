/*
 * A callback that turns a TOC section into a link through the launcher factory and opens it with
 * the stored context, passing the string "profile".
 */
package flipboard.gui.board

import android.content.Context
import flipboard.gui.section.SectionLauncher
import flipboard.model.TocSection

class ProfileOpener(val context: Context): (TocSection) -> Unit {
    fun openProfile(tileTocSection: TocSection) {
        val sectionLink = SectionLauncher.factory.fromTocSection(tileTocSection)
        sectionLink.open(context, "profile")
    }

    override fun invoke(p1: TocSection) {
        openProfile(p1)
    }
}
