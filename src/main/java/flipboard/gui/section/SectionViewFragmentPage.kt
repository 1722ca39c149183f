/*
 * Exposes a FlipLog obtained by getOrCreate under "section_view_fragment".
 */
package flipboard.gui.section

import app.ads2.FlipLog

object SectionViewFragmentPage {
  val sectionViewFragment =
    FlipLog.getOrCreate("section_view_fragment")
}
