/*
 * When a section finishes loading, pops the switcher back to its root and fetches boards for the
 * section's remote id. The fetch uses the TocSection's version, and its results go to a
 * SectionBoardsHandler.
 */
package flipboard.gui.section

import flipboard.model.TocSection
import flipboard.service.Section

class SectionLoadHandler(private val instance: FastSectionSwitcher, private val section: TocSection) : (Section) -> Unit {
	override fun invoke(response: Section) {
		this.onSectionLoaded(response)
	}

	fun onSectionLoaded(result: Section) {
		instance.popToRoot()
		FastSectionSwitcher.fetchBoards(instance.activity, true, result.remoteId, instance.mainSection, section.version, instance.navFrom, SectionBoardsHandler(instance))
	}
}
