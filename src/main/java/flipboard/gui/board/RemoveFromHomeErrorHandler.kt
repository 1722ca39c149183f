/*
 * Subscriber for favorites removal results whose only custom handling is on error: it prints the
 * stack trace and shows an error alert on the sheet's activity, tagged "error".
 */
package flipboard.gui.board

import flipboard.gui.dialog.AlertDialogFragment

import flipboard.io.FavoritesAndOptOuts

import rx.ObserverAdapter as Subscriber

import app.res3.Strings

class RemoveFromHomeErrorHandler(private val sheet: FavoritesReorderSheet) : Subscriber<FavoritesAndOptOuts>() {
    override fun onError(t: Throwable) {
        t.printStackTrace()

        AlertDialogFragment().apply {
            setTitle(Strings.errorTitle)
            setMessage(Strings.errorMessage)
            show(sheet.activity, "error")
        }
    }
}
