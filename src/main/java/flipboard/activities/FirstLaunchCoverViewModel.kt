/*
 * Reports, on each read, whether the branch repository is initialized, which picks the cover
 * screen's event category.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchRepository

class FirstLaunchCoverViewModel(
    private val branchRepository: BranchRepository
) : ViewModel() {

    val isBranchAvailable: Boolean
        get() = branchRepository.isInitialized
}
