package settings

import android.content.Context
import android.widget.Toast

/** Shows short confirmation messages of the settings screens as toasts */
object MessageHelper {
    fun showToast(context: Context?, message: CharSequence) {
        context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
