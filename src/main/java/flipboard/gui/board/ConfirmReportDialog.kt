/*
 * Acts as a callback that takes an ad-report type and shows a confirmation alert for it.
 * Confirming reports the ad, records the type on the exit usage event, sets the shared selection
 * flag to true and dismisses the action sheet. Cancelling only dismisses the action sheet, so the
 * event and the flag stay as they were.
 */
package flipboard.gui.board

import flipboard.gui.board.AdReportingType as EndPage
import app.ads2.ActionSheet
import app.ads2.setTitleFromRes
import android.content.DialogInterface
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R
import java.util.concurrent.atomic.AtomicReference

class ConfirmReportDialog(
    private val activity: FlipboardActivity,
    private val actionSheet: ActionSheet,
    private val section: Section?,
    private val feedItem: FeedItem,
    private val contentView: View,
    private val exitEvent: UsageEvent,
    private val typeSelected: AtomicReference<Boolean?>
) : (EndPage) -> Unit {
    fun showConfirmation(endPage: EndPage) {
        AlertDialogBuilder(activity)
            .setTitleFromRes(R.string.disable_ad_title)
            .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { di, _ -> onCancelClicked(actionSheet, di) })
            .setPositiveButton(
                R.string.disable_ad_preferences,
                DialogInterface.OnClickListener { di, _ -> onConfirmClicked(activity, section, feedItem, endPage, contentView, exitEvent, typeSelected, actionSheet, di) }
            )
            .show()
    }

    /**
     * The dialog interface argument is not read; only the action sheet is dismissed here.
     */
    private fun onCancelClicked(actionSheet: ActionSheet, di: DialogInterface) {
        actionSheet.dismiss()
    }

    private fun onConfirmClicked(
        activity: FlipboardActivity,
        section: Section?,
        ad: FeedItem,
        endPage: EndPage,
        contentView: View,
        exitEvent: UsageEvent,
        typeSelected: AtomicReference<Boolean?>,
        actionSheet: ActionSheet,
        di: DialogInterface
    ) {
        AdHelper.reportAd(activity, section, ad, endPage, contentView)
        // Writing the type's name after reporting means the event's method field names the same
        // type that was just reported.
        exitEvent[UsageEvent.CommonEventData.method] = endPage.name
        // The AtomicReference is passed in, so any code holding the same reference sees true once
        // a report is confirmed.
        typeSelected.set(true)
        actionSheet.dismiss()
    }

    /**
     * Lets the instance serve as any (EndPage) -> Unit callback, such as the one the Report*Action
     * classes take.
     */
    override fun invoke(p1: EndPage) {
        showConfirmation(p1)
    }
}
