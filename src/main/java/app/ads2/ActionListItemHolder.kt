/*
 * Inflates one action list row and holds its title, description, icon and selected-marker views,
 * so callers can fill the row without repeating the lookups.
 */
package app.ads2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.res3.IdRes
import app.res3.StringIds

class ActionListItemHolder(parent: ViewGroup) {
    /**
     * With attachToRoot false, parent only supplies the layout params; the caller must add
     * itemView itself.
     */
    val itemView: View = LayoutInflater.from(parent.context).inflate(StringIds.action_list_item, parent, false)

    val titleView: TextView = itemView.findViewById<TextView>(IdRes.action_list_item_title)!!
    val descriptionView: TextView = itemView.findViewById<TextView>(IdRes.action_list_item_description)!!
    val iconView: ImageView = itemView.findViewById<ImageView>(IdRes.action_list_item_icon)!!
    val selectedIconView: View = itemView.findViewById<View>(IdRes.action_list_item_selected_icon)!!
}
