package app.feed.item

import android.view.ViewGroup
import app.ads2.SectionActions

/** The condensed cover header of a package feed: title and description without the image. */
class PackageHeaderCondensedViewHolder(parent: ViewGroup, actionHandler: SectionActions) :
    PackageHeaderViewHolder(parent, actionHandler, showImage = false)
