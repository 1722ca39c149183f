/*
 * Link handler that builds a launcher from a validated section link and opens it from the given
 * activity, tagged with the source.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink

internal class SectionLinkAction(val activity: FlipboardActivity, val source: String) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) {
        val section = SectionLauncher.fromValidSectionLink(link)
        section.open(activity, source)
    }
}
