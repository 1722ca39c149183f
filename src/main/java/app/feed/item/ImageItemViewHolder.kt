/*
 * Creates a holder on the tablet image layout. Create ignores the section and view type, so every
 * image row shares one layout and the inherited binding and click handling.
 */
package app.feed.item

import android.view.ViewGroup
import app.R
import app.ads2.SectionActions
import flipboard.service.Section

/** Shows an image item. */
class ImageItemViewHolder private constructor(parent: ViewGroup, actionHandler: SectionActions) :
    ItemViewBackedHolder(parent, R.layout.image_item_view_tablet, actionHandler) {

    companion object {
        fun create(section: Section, viewType: FeedAdapter.ViewType, parent: ViewGroup, actionHandler: SectionActions): ImageItemViewHolder =
            ImageItemViewHolder(parent, actionHandler)
    }
}
