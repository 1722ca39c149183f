/*
 * Status items reuse ItemViewBackedHolder with the status item layout. Instances are made only
 * through create, whose section and viewType arguments are ignored.
 */
package app.feed.item

import android.view.ViewGroup
import app.R
import app.ads2.SectionActions
import flipboard.service.Section

/** Shows a status item. */
class StatusItemViewHolder private constructor(parent: ViewGroup, actionHandler: SectionActions) :
    ItemViewBackedHolder(parent, R.layout.status_item_view, actionHandler) {

    companion object {
        fun create(section: Section, viewType: FeedAdapter.ViewType, parent: ViewGroup, actionHandler: SectionActions): StatusItemViewHolder =
            StatusItemViewHolder(parent, actionHandler)
    }
}
