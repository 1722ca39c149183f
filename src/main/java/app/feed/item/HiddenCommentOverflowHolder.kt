package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import app.R
import app.ads2.SectionActions
import flipboard.service.Section

/** Shows the placeholder of a feed item the user hid; tapping it opens the mute settings. */
class HiddenCommentOverflowHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.hidden_item_view, parent, false)) {

    init {
        itemView.setOnClickListener { actionHandler.openMuteSettings() }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as HiddenCommentOverflowItem
    }
}
