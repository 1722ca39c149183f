/*
 * A no-argument action that starts the update-account activity from the stored context on each
 * invocation.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import flipboard.activities.UpdateAccountActivity

class OpenUpdateAccountAction(val context: Context) : (() -> Unit) {
    override fun invoke() {
        context.startActivity(Intent(context, UpdateAccountActivity::class.java))
    }
}
