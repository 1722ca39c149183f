package flipboard.activities

import android.app.Activity
import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchRepository
import deeplink.BranchProperties

class LaunchViewModel @ViewModelInject constructor(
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
            onSetupComplete()
        }
    }
}
