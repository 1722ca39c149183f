/*
 * Sets an intent's launched_by_flipboard_activity extra to false.
 */
package flipboard.gui.actionbar

import android.content.Intent

internal object IntentExtrasSetter : (Intent) -> Unit {

    override operator fun invoke(intent: Intent) {
        intent.putExtra("launched_by_flipboard_activity", false)
    }
}
