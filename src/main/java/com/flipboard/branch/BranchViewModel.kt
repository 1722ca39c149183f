/*
 * Connects Branch session setup to app navigation: the repository's result is handled here first,
 * storing properties, opening the app and updating deep-link properties, and is then forwarded to
 * the caller's listener.
 */
package com.flipboard.branch

import android.app.Activity
import androidx.lifecycle.ViewModel
import model.BranchProperties

class BranchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String, String) -> Unit
) : ViewModel() {

    fun initBranch(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        branchRepository.setupBranch(activity) {
            onBranchDataReceived(it)
            branchSetupCompleteListener(it)
        }
    }

    private fun onBranchDataReceived(branchProperties: BranchProperties?) {
        branchProperties?.let {
            branchHelper.storeProperties(branchProperties)
            // Properties are stored before getDeepLinkUrl is read; a null result opens the app
            // with null instead.
            openAppFunction(branchHelper.getDeepLinkUrl())
            updateDeepLinkProperties(branchProperties.remoteId, branchProperties.deepLinkProperty)
        } ?: openAppFunction(null)
    }
}
