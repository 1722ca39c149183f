package app.ads2

import android.content.Context
import android.content.Intent
import flipboard.activities.UpdateAccountActivity

/** Opens the screens where the user manages their Flipboard account. */
object AccountNavigation {
    @JvmStatic
    fun openAccountSettings(context: Context, navFrom: String) {
        context.startActivity(Intent(context, UpdateAccountActivity::class.java).putExtra("extra_nav_from", navFrom))
    }
}
