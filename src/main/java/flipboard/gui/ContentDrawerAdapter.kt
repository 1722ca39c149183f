/*
 * Adapts content-drawer entries for a list widget, one entry per position. Headings use a category
 * layout and are disabled; other entries use a two-line layout. getView fills whichever title and
 * text views the inflated layout has and, for section entries, sets a click that launches the
 * section tagged with groupId.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemSection

/** Lists the entries of one content-drawer group: headings as labels, other entries by title; tapping a section entry opens it when [openOnClick]. */
class ContentDrawerAdapter(
    private val activity: FlipboardActivity,
    private val items: List<ContentDrawerListItem>,
    val groupId: String,
    private val openOnClick: Boolean
) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Two view types keep recycled heading and entry views apart, so convertView always matches
     * the layout this row needs.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is ContentDrawerListItemHeader) 0 else 1

    override fun isEnabled(position: Int): Boolean = items[position] !is ContentDrawerListItemHeader

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val isHeader = item is ContentDrawerListItemHeader
        val view = convertView ?: LayoutInflater.from(activity).inflate(
            if (isHeader) android.R.layout.preference_category else android.R.layout.simple_list_item_2, parent, false)
        // Each lookup is null-safe because the two layouts carry different text view ids; a
        // missing id is skipped.
        view.findViewById<TextView>(android.R.id.title)?.text = item.getTitle()
        view.findViewById<TextView>(android.R.id.text1)?.text = item.getTitle()
        view.findViewById<TextView>(android.R.id.text2)?.text = item.getDescription()
        if (!isHeader && openOnClick && item is ContentDrawerListItemSection) {
            view.setOnClickListener { openSection(item) }
        } else {
            // A recycled view may still hold a section click, and setOnClickListener makes a view
            // clickable even with null, so clickability is reset too.
            view.setOnClickListener(null)
            view.isClickable = false
        }
        return view
    }

    private fun openSection(item: ContentDrawerListItemSection) {
        // Entries without a remote id are not launched.
        val remoteId = item.remoteid?.toString() ?: return
        SectionLauncher.fromRemoteId(remoteId, null, item.getTitle(), item.service, item.imageURL).launch(activity, groupId)
    }
}
