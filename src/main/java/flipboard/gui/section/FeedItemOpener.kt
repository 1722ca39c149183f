/*
 * Callback that opens the section a feed item points to, using its feed type, title, service and
 * small image URL. Items without a remote id are ignored.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemOpener(private val feedItem: FeedItem, private val instance: FastSectionSwitcher) : (() -> Unit) {
	override fun invoke() {
		feedItem.remoteid?.let {
			// The usage source passed to open is "fast_section_switcher".
			SectionLauncher.fromSectionWithUsage(it,
					feedItem.feedType,
					feedItem.title,
					feedItem.service,
					feedItem.image?.smallURL)
					.open(instance.activity, "fast_section_switcher")
		}
	}
}
