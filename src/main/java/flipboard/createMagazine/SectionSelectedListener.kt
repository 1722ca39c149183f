/*
 * Acts as a Section callback: when invoked with a section, it selects that section in the picker
 * and then dismisses the presenter from the activity.
 */
package flipboard.createMagazine

import flipboard.service.Section
import picker.SectionPicker

internal class SectionSelectedListener(
        private val target: SectionPicker,
        private val activity: CreateCustomMagazineActivity
) : (Section) -> Unit {

    override fun invoke(section: Section) {
        onSectionSelected(section)
    }

    fun onSectionSelected(section: Section) {
        target.select(section)
        CreateCustomMagazineActivity.dismissPresenterFrom(activity)
    }
}
