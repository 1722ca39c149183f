package app.feed.item

import android.view.ViewGroup
import app.R
import app.ads2.SectionActions

/** Shows the introduction status item of a feed. */
class IntroViewHolder(parent: ViewGroup, actionHandler: SectionActions) :
    ItemViewBackedHolder(parent, R.layout.status_item_view, actionHandler)
