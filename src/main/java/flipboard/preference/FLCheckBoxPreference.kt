/*
 * A checkbox preference that can hold a string value; setting the value swaps in a widget layout
 * with an action view, and tapping that view hands the value to ActivityUtil.open from the hosting
 * Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.res3.IdRes
import res.LayoutRes
import flipboard.service.ActivityUtil

class FLCheckBoxPreference(context: Context) : CheckBoxPreference(context) {

    var value: String? = null
        set(value) {
            field = value
            setWidgetLayoutResource(LayoutRes.checkBoxPreferenceWithAction)
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // If the bound layout has no action view, the lookup yields null and no listener is
        // attached.
        holder.findViewById(IdRes.preferenceAction)?.setOnClickListener { v ->
            showValueDialog(v, this, v)
        }
    }

    private companion object {
        private fun showValueDialog(anchor: View, preference: FLCheckBoxPreference, clickedView: View) {
            // When the view's context is not an Activity, the tap does nothing.
            val activity = anchor.context as? Activity
            activity?.let {
                ActivityUtil.open(it, preference.value)
            }
        }
    }
}
