/*
 * Supplies the Branch helper's deep-link marker. When Branch delivers link properties, it records
 * branch_deep_link as the referrer, sets the enter URL, and submits an enter usage event. That
 * event is tagged new or existing user and carries the link's url and section id. Null properties
 * are ignored, and in that case nothing is recorded.
 */
package app.ads2

import model.BranchProperties
import com.flipboard.branch.BranchHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object BranchDeepLinkHandler : BranchHelper {

    override fun getDeepLinkUrl(): String = "branch_deep_link"

    override fun storeProperties(branchProperties: BranchProperties?) {
        val properties = branchProperties ?: return
        FlipboardManager.instance.referrer = "branch_deep_link"
        FlipboardManager.instance.setEnterUrl(properties.url)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
            .set(
                UsageEvent.CommonEventData.method,
                if (UserStatusChecker.isExistingUser()) UsageEvent.MethodEventData.existing_user
                else UsageEvent.MethodEventData.new_user
            )
            .set(UsageEvent.CommonEventData.url, properties.url)
            .set(UsageEvent.CommonEventData.section_id, properties.sectionId)
            .submit()
    }
}
