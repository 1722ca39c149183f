package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import res.LayoutRes

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        setWidgetLayoutResource(LayoutRes.radioButtonPreference)
    }

    /**
     * A tap never unchecks this preference; clearing it takes an explicit setChecked call.
     */
    override fun onClick() {
        // Don't use the default behavior of CheckBoxPreference, since we want
        // the selected radio button to stay checked
        if (!isChecked()) {
            super.onClick()
        }
    }
}
