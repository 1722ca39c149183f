/*
 * Checkbox listener that adds one section link to the shared set when checked and removes it when
 * unchecked; repeated calls with the same value leave the set unchanged.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

internal class FeedSectionLinkSelectionListener(val sections: MutableSet<FeedSectionLink>, val section: FeedSectionLink) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            sections.add(section)
        } else {
            sections.remove(section)
        }
    }
}
