/*
 * Inflates the package divider layout as a feed row; bind leaves the row untouched, so every item
 * shows the layout as inflated.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import app.res.R
import flipboard.service.Section

class DividerViewHolder(parent: ViewGroup)
    : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_divider, parent, false)){
    override fun bind(packageItem: PackageItem, section: Section) {

    }
}
