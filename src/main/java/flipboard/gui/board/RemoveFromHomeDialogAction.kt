/*
 * Runs when the user confirms a remove-from-home dialog. It removes the section from favorites on
 * the IO thread and handles the result on the main thread. On success it refreshes the reorder
 * sheet with the returned favorites and opt-outs. On failure it only logs a failed edit.
 */
package flipboard.gui.board

import androidx.fragment.app.DialogFragment

import flipboard.gui.dialog.DialogCallback

import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo

import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import rx.ObserverAdapter as Subscriber

import app.ads2.bindToActivity
import app.ads2.findActivity

class RemoveFromHomeDialogAction(
        private val section: Section,
        private val holder: FavoritesReorderSheet.ReorderAdapter.SectionViewHolder,
        private val sheet: FavoritesReorderSheet
) : DialogCallback() {
    override fun confirm(dialog: DialogFragment) {
        FavoritesManager.removeFavorite(section, "carousel")
                .subscribeOnIo()
                .observeOnMainThread()
                .bindToActivity(holder.itemView.findActivity())
                .doOnNext { result -> onRemoveSuccess(section, sheet, result) }
                .doOnError { onRemoveError(section, sheet, it) }
                .subscribe(Subscriber<FavoritesAndOptOuts>())
    }

    companion object {
        private fun onRemoveSuccess(section: Section, sheet: FavoritesReorderSheet, result: FavoritesAndOptOuts) {
            val favorites = result.userFavorites
            val optedOuts = result.userOptOuts

            // The last argument records the outcome: 1 here for a successful removal, 0 in
            // onRemoveError.
            MagazineActions.logEditEvent(section, UsageEvent.EventDataType.remove_from_home,
                    sheet.navMethod,
                    "edit_home", 1)
            // The sheet's list is rebuilt from the lists returned by the removal, not by deleting
            // the one row locally.
            sheet.populateItems(favorites, optedOuts)

            // The listener is called and the whole sheet dismissed only when a dismiss listener
            // was registered; otherwise the sheet stays open showing the updated list.
            if (sheet.hasDismissListener) {
                sheet.onItemRemovedDismissListener?.invoke()
                sheet.dialog.dismiss()
            }
        }

        /**
         * Logs the failed removal with outcome 0 and leaves the sheet's items as they were.
         */
        private fun onRemoveError(section: Section, sheet: FavoritesReorderSheet, t: Throwable) {
            MagazineActions.logEditEvent(section,
                    UsageEvent.EventDataType.remove_from_home,
                    sheet.navMethod,
                    "edit_home", 0)
        }
    }
}
