/*
 * When a search result arrives, builds a search view that uses a SectionLoadHandler as its
 * callback and shows its content in the switcher. The result itself is not read.
 */
package flipboard.gui.section

import flipboard.model.TocSection
import app.search.items.SearchView2 as SearchView
import flipboard.model.SearchResultItem as TocResult

class TocLoadHandler(private val instance: FastSectionSwitcher, private val section: TocSection) : (TocResult) -> Unit {
	override fun invoke(response: TocResult) {
		this.onTocLoaded(response)
	}

	fun onTocLoaded(results: TocResult) {
		val searchView = SearchView(instance.activity, null, true, SectionLoadHandler(instance, section))
		instance.showSearchView(searchView.contentView)
	}
}
