/*
 * Gives the recommended-follow screen its cached branch properties and logs its enter and exit
 * usage events. Both events use category branch_firstlaunch, type recommended_follow and nav_from
 * "firstlaunch"; only the exit event adds a success value.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import model.BranchProperties as PageController
import com.flipboard.branch.BranchRepository
import flipboard.toolbox.usage.UsageEvent

class RecommendedFollowViewModel(private val branchRepository: BranchRepository) : ViewModel() {
    fun fetchBranchProperties(context: Context): PageController? {
        // Returns whatever the repository has cached; a null here makes the activity finish with
        // its failure result.
        return branchRepository.loadCachedProperties(context)
    }

    fun trackEnter() {
        val event = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.branch_firstlaunch
        )
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }

    fun trackExit(followed: Boolean) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.branch_firstlaunch
        )
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        // Recorded as 1 when the user followed the topic and 0 when they skipped it.
        event[UsageEvent.CommonEventData.success] = if (followed) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }
}
