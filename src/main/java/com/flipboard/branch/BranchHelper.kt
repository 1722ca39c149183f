/*
 * Stores received Branch properties and later yields a deep-link URL from them.
 */
package com.flipboard.branch

import model.BranchProperties

interface BranchHelper {
    fun storeProperties(branchProperties: BranchProperties?)
    fun getDeepLinkUrl(): String?
}
