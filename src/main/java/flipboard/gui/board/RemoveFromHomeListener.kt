/*
 * Confirm handler for a remove-from-home dialog. It removes the section from favorites under the
 * "toc" category.
 */
package flipboard.gui.board

import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class RemoveFromHomeListener internal constructor(
    private val section: Section,
    private val activity: FlipboardActivity,
    private val data: UsageEvent.MethodEventData,
    private val navFrom: String
) : DialogCallback() {
    /**
     * runWithLoading runs the removal observable and logs remove_from_home with this listener's
     * data and navFrom.
     */
    override fun onConfirm(dialog: DialogFragment) {
        MagazineActions.runWithLoading(
            observable = FavoritesManager.removeFavorite(section, "toc"),
            activity = activity,
            categoryId = "toc",
            section = section,
            type = UsageEvent.EventDataType.remove_from_home,
            data = data,
            navFrom = navFrom,
            disableMagazineTip = false
        )
    }
}
