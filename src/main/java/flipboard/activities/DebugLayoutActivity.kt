/*
 * Shows the section page layout templates from SectionPageTemplateAdapter, which also handles item
 * clicks. Phones use the layout's list, while tablets swap it for a two-column grid.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.service.FlipboardManager
import res.R

class DebugLayoutActivity : FlipboardActivity() {
    override val referringPage: String
        get() = "debug_layout"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.debug_activity_layout)
        // Inflates a separate copy of the layout so its children can be rearranged before it
        // replaces the content view at the end of this method.
        val parent = View.inflate(this, R.layout.debug_activity_layout, null) as ViewGroup
        val adapter = SectionPageTemplateAdapter(this)
        if (FlipboardManager.instance.isTabletDevice) {
            // The grid is appended after the other children of the parent, in the place where the
            // list was removed.
            parent.removeView(parent.findViewById(R.id.android_list))
            val gridView = GridView(this)
            gridView.adapter = adapter
            gridView.numColumns = 2
            gridView.onItemClickListener = adapter
            parent.addView(gridView)
        } else {
            val listView: ListView = parent.findViewById(R.id.android_list)
            listView.adapter = adapter
            listView.onItemClickListener = adapter
        }
        toolbar?.title = "Layout templates"
        setContentView(parent)
    }
}
