/*
 * Hilt view model that runs Branch setup for an activity and stores the resulting properties.
 */
package flipboard.activities

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import model.BranchProperties
import javax.inject.Inject

@HiltViewModel
class LaunchViewModel @Inject constructor(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper
) : ViewModel() {

    fun setupBranch(activity: Activity, onSetupComplete: () -> Unit) {

        branchRepository.setupBranch(activity) { branchActivityProperties: BranchProperties? ->
            val properties = branchActivityProperties ?: branchRepository.loadCachedProperties(
                activity
            )
            if (properties != null) {
                branchHelper.storeProperties(properties)
            }
            // Called whether or not properties were found, so the caller always gets its
            // completion.
            onSetupComplete()
        }
    }
}
