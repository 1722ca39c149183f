/*
 * Click handler for one topic row in a less-like-this list: each call flips the row's selected
 * state, restyles the title and check icon to match, and mirrors the new state into the shared
 * selection set.
 */
package flipboard.gui.section

import android.view.View
import app.ads2.ActionListItemHolder
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import flipboard.activities.FlipboardActivity
import app.res3.ColorRes
import app.res3.ColorRes2

internal class ActionItemToggle(val activity: FlipboardActivity, val selectedItems: MutableSet<FeedItemLessLikeThisOptions.TopicItem>, val topicItem: FeedItemLessLikeThisOptions.TopicItem) : (ActionListItemHolder) -> Unit {
    override fun invoke(holder: ActionListItemHolder) {
        // The view's own selected flag holds the state, so two clicks bring both the row and the
        // set back to where they started.
        holder.itemView.isSelected = (!holder.itemView.isSelected)
        val isSelected = holder.itemView.isSelected
        holder.titleView.setTextColor(
                if (isSelected) activity.getColorCompat(
                        ColorRes2.selected_text)
                else activity.getThemeDataValue(
                        ColorRes.default_text))
        holder.selectedIconView.visibility = (if (isSelected) View.VISIBLE else View.INVISIBLE)
        if (isSelected) {
            selectedItems.add(topicItem)
        } else {
            selectedItems.remove(topicItem)
        }
    }
}
