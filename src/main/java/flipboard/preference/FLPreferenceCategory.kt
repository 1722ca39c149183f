/*
 * A preference category that, when hideEmptyTitleMargins is set and its title is null or blank,
 * zeroes the margins of its bound row.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * Preference category with optional empty title margin prevention.
 */
class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {

    /**
     * Read on each bind, so a change takes effect the next time the row is bound.
     */
    var hideEmptyTitleMargins: Boolean = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        if (hideEmptyTitleMargins && getTitle().isNullOrBlank()) {
            // remove margins
            val view = holder.itemView
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            // Assigning the params back is what makes the view pick up the new margins.
            view.layoutParams = layoutParams
        }
    }
}
