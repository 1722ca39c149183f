/*
 * A plain preference that can hold a string value; setting the value swaps in a widget layout with
 * an action view, and tapping that view passes the value to ActivityUtil.open from the hosting
 * Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.res3.IdRes
import res.LayoutRes
import flipboard.service.ActivityUtil

class FLPreference(context: Context) : Preference(context) {

    var value: String? = null
        set(value) {
            field = value
            setWidgetLayoutResource(LayoutRes.preferenceWithAction)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The safe call skips the listener when the bound layout has no action view.
        holder.findViewById(IdRes.preferenceAction)?.setOnClickListener { v ->
            showValueDialog(v, this, v)
        }
    }

    private companion object {
        private fun showValueDialog(anchor: View, preference: FLPreference, clickedView: View) {
            // When the view's context is not an Activity, the tap does nothing.
            val activity = anchor.context as? Activity
            activity?.let {
                ActivityUtil.open(it, preference.value)
            }
        }
    }
}
