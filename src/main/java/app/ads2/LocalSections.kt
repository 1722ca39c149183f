/*
 * Loads and caches the local sections, turning each item into a section link and storing the index
 * of the rank-1 item as selectedIndex. saveLocation and findLocalLocationIndex read that cache, so
 * before loadSections emits they do nothing or return -1.
 */
package app.ads2

import app.android.util.subscribeOnIo
import flipboard.model.FeedSection
import flipboard.model.MyListResult
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import io.reactivex.rxjava3.core.Observable

object LocalSections {

    private var sections: List<ValidSectionLink>? = null

    private fun toValidSections(result: MyListResult): List<ValidSectionLink> {
        return result.items.mapIndexed { index, item ->
            item as FeedSection
            val link = ValidSectionLink(item.remoteid, title = item.title, service = item.service)
            if (item.proximityRank == 1) {
                selectedIndex = index
            }
            link
        }.also {
            sections = it
        }
    }

    fun loadSections(): Observable<List<ValidSectionLink>> {
        // The cache is filled only when a fetch completes, so overlapping first calls each hit the
        // network.
        return sections?.let { Observable.just(it) } ?: run {
            FlipboardManager.instance.flapClient.api.getMyThanksLists("local")
                .subscribeOnIo()
                .map(this::toValidSections)
        }
    }

    var selectedIndex: Int = -1

    fun findLocalLocationIndex(): Int {
        var index = -1
        GlobalPrefs.getGlobalSharedPrefs().run {
            val locationId = getString("flipboard_tv_local_location", null)
            if (locationId != null) {
                index = sections?.indexOfFirst { it.remoteId == locationId } ?: -1
            }
        }
        return index
    }

    fun saveLocation(position: Int) {
        // The safe call guards only against a missing list; an out-of-range position throws.
        sections?.get(position)?.let {
            GlobalPrefs.getGlobalSharedPrefs().edit().putString("flipboard_tv_local_location", it.remoteId).apply()
        }
    }
}
