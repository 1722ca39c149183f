package restrictions

import android.content.Context
import android.os.UserManager
import flipboard.service.FlipboardManager

/** Content restrictions set for the app by a device administrator (managed configuration). */
object ContentRestrictions {
    @JvmStatic
    fun isActive(): Boolean {
        val context = FlipboardManager.instance.appContext
        val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager ?: return false
        return !userManager.getApplicationRestrictions(context.packageName).isEmpty
    }
}
