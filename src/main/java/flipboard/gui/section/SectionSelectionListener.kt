/*
 * Checkbox listener that keeps one section in the shared set while it is checked and drops it when
 * unchecked.
 */
package flipboard.gui.section

import flipboard.service.Section

internal class SectionSelectionListener(val sections: MutableSet<Section>, val section: Section) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            sections.add(section)
        } else {
            sections.remove(section)
        }
    }
}
