/*
 * Shows the two steps of joining a group: an alert asking whether to join, and a bottom sheet
 * holding JoinGroupSheet's view. Choosing join in the alert opens the sheet. JoinConfirmAction,
 * handed to JoinGroupSheet, closes the sheet, marks the section as a member and posts
 * SectionCreated and a user refresh; JoinGroupButton listens for SectionCreated to redraw itself.
 * Showing the alert and each choice in it log a usage event.
 */
package app.community

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.service.UserRefreshTask
import flipboard.toolbox.usage.UsageEvent
import res.R
import app.android.util.BottomSheetUtil

/**
 * Shared code to show a prompt for joining a group
 */
object JoinGroupPrompt {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val alertDialog = AlertDialogFragment()

        // The prompt text is a format string with the section's display title as its argument.
        alertDialog.setMessage(activity.getString(R.string.join_group_prompt_message, section.displayTitle))
        alertDialog.setPositiveButton(R.string.join_group)
        alertDialog.setNegativeButton(R.string.maybe_later)
        alertDialog.setDialogCallback(JoinPromptListener(alertDialog, section, navFrom))

        alertDialog.show(activity, "join_group_prompt")

        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "join_group_prompt")
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    fun showJoinBottomSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheet = BottomSheetDialog(activity)
        sheet.setContentView(JoinGroupSheet(activity, section, navFrom, JoinConfirmAction(sheet, section)).view)
        // The sheet's peek height is set to BottomSheetUtil.sheetHeight() before it is shown.
        sheet.behavior.peekHeight = BottomSheetUtil.sheetHeight()
        sheet.show()
    }

    internal class JoinConfirmAction(private val sheet: BottomSheetDialog, private val section: Section) : Function0<Unit> {
        override fun invoke() {
            sheet.dismiss()
            // The flag is set before posting, so a listener that reads this section's meta on
            // SectionCreated sees true.
            section.meta.isMember = true

            Section.sectionEventsBus.post(Section.SectionEvent.SectionCreated(section))
            User2.eventBus.post(UserRefreshTask(FlipboardManager.instance.currentUser))
        }
    }
}

internal class JoinPromptListener(
        private val alertDialog: AlertDialogFragment,
        private val section: Section,
        private val navFrom: String
) : DialogCallback() {
    override fun onPositive(dialog: DialogFragment) {
        // The sheet gets navFrom fixed to join_group_prompt, while the click event below keeps the
        // navFrom this prompt was shown with. The activity comes from casting the dialog's
        // context.
        JoinGroupPrompt.showJoinBottomSheet(alertDialog.context as FlipboardActivity, section, "join_group_prompt")

        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.method, "tap_join")
                .set(UsageEvent.CommonEventData.type, "join_group_prompt")
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /**
     * Maybe later only logs the choice; no sheet is shown and membership is unchanged.
     */
    override fun onNegative(dialog: DialogFragment) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.method, "tap_maybe_later")
                .set(UsageEvent.CommonEventData.type, "join_group_prompt")
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }
}
