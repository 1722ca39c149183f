/*
 * Attaches a text report to each App Center crash report when the report is sent. The report holds
 * the app version, device, display, crash and user details, all read from the shared
 * FlipboardManager state.
 */
package app.ads2

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog

class AdditionalInfoProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: com.microsoft.appcenter.crashes.model.ErrorReport): Iterable<ErrorAttachmentLog> {
        val flipboardManager = FlipboardManager.instance
        val additionalInfo = "appVersion: ${flipboardManager.versionName}\n" +
                "systemInfo: ${flipboardManager.deviceStats()}\n" +
                "displayInfo: ${flipboardManager.displayInfo}\n\n" +
                "crashInfo: ${flipboardManager.crashInfo}\n\n" +
                "userInfo: ${flipboardManager.currentUser!!.toDebugString()}"
        // Returns exactly one attachment, additional_info.txt, whose text starts with a header
        // line before the collected fields.
        return listOf(ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n\n$additionalInfo", "additional_info.txt"))
    }
}
