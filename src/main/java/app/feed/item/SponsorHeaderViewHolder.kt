package app.feed.item

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.gui.FLMediaView
import flipboard.service.Section

/** The header naming a feed's sponsor, with the sponsor's image. */
class SponsorHeaderViewHolder private constructor(
    container: LinearLayout,
    private val imageView: FLMediaView,
    private val nameView: TextView
) : ItemViewHolder(container) {

    constructor(parent: ViewGroup) : this(
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        },
        FLMediaView(parent.context),
        TextView(parent.context)
    )

    init {
        // A 40 dp square image, e.g. 80 px at density 2.
        val size = (40 * container.resources.displayMetrics.density).toInt()
        container.addView(imageView, LinearLayout.LayoutParams(size, size))
        // Zero width with weight 1 gives the name all the width left beside the image.
        container.addView(nameView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val header = packageItem as SponsorHeaderItem
        nameView.text = header.name
        val image = header.image
        // Visibility is set both ways because a recycled holder may still carry it from the
        // previous header.
        if (image == null) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            ImageManager.with(itemView.context).load(image).into(imageView)
        }
    }
}
