/*
 * Binds a list of SectionListItem2 rows into one shared, code-built layout: an image, a title and
 * description column, and an action icon. onCreateViewHolder builds the same row for every view
 * type. onBindViewHolder first resets the image, the action icon and the click listener, then
 * fills in and shows only the parts each item type uses.
 */
package flipboard.gui.section

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager

/** Rows of the section switcher: headers with an optional action, action rows and rows with an image. */
class SectionItemAdapter : RecyclerView.Adapter<SectionItemAdapter.RowHolder>() {
    private var items: List<SectionListItem2> = emptyList()

    /**
     * Replaces the list without notifying the adapter's observers, so callers must trigger the
     * RecyclerView refresh themselves.
     */
    fun setItems(items: List<SectionListItem2>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        // 12 dp in pixels, truncated: at density 2.625 this is 31 px.
        val padding = (context.resources.displayMetrics.density * 12).toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Image and action icons are 40 dp squares, e.g. 120 px at density 3.
        val size = (context.resources.displayMetrics.density * 40).toInt()
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        row.addView(image, LinearLayout.LayoutParams(size, size))
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, 0, padding, 0) }
        val title = TextView(context)
        val description = TextView(context)
        texts.addView(title)
        texts.addView(description)
        // Zero width with weight 1 gives the text column all the width left between the two icons.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val action = ImageView(context)
        row.addView(action, LinearLayout.LayoutParams(size, size))
        return RowHolder(row, image, title, description, action)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Holders are reused across item types, so icons and click handlers from an earlier row
        // are cleared before binding.
        holder.image.visibility = android.view.View.GONE
        holder.action.visibility = android.view.View.GONE
        holder.itemView.setOnClickListener(null)
        when (val item = items[position]) {
            is ActionItem -> {
                holder.bindText(item.title, item.actionName)
                // Action rows are clickable only when they have an action name.
                if (item.actionName != null) holder.itemView.setOnClickListener { item.doAction() }
            }
            is ActionMenuItem -> {
                holder.bindText(item.actionName, item.actionDescription)
                holder.image.visibility = android.view.View.VISIBLE
                holder.image.setImageResource(item.actionIconResId)
                holder.itemView.setOnClickListener { item.doAction() }
            }
            is ImageActionItem -> {
                holder.bindText(item.title, item.description)
                holder.image.visibility = android.view.View.VISIBLE
                // The placeholder shows until a load replaces it; validImage is preferred over
                // image, and with neither the placeholder stays.
                holder.image.setImageResource(item.placeholderResId)
                if (item.validImage != null) {
                    ImageManager.with(holder.itemView.context).load(item.validImage).into(holder.image)
                } else if (item.image != null) {
                    ImageManager.with(holder.itemView.context).load(item.image).into(holder.image)
                }
                // The row opens the item, while the action icon gets its own handler below.
                holder.itemView.setOnClickListener { item.openItem() }
                val doAction = item.doAction
                // The action icon shows only when the item has a handler and a non-zero icon
                // resource; a zero tint resource applies no tint here.
                if (doAction != null && item.actionIconResId != 0) {
                    holder.action.visibility = android.view.View.VISIBLE
                    holder.action.setImageResource(item.actionIconResId)
                    if (item.actionIconTintColorResId != 0) {
                        holder.action.setColorFilter(ContextCompat.getColor(holder.itemView.context, item.actionIconTintColorResId))
                    }
                    holder.action.setOnClickListener { doAction() }
                }
            }
        }
    }

    class RowHolder(
        row: LinearLayout,
        val image: ImageView,
        val title: TextView,
        val description: TextView,
        val action: ImageView
    ) : RecyclerView.ViewHolder(row) {
        fun bindText(titleText: String?, descriptionText: String?) {
            title.text = titleText
            description.text = descriptionText
            // The description line collapses when null or empty, so the title sits alone.
            description.visibility = if (descriptionText.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        }
    }
}
