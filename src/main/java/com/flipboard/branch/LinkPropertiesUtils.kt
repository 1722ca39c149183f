/*
 * Copies BranchProperties fields into Branch link control parameters used for short-link
 * generation.
 */
package com.flipboard.branch

import io.branch.referral.util.LinkProperties
import model.BranchProperties

/**
 * Mutates and returns the same receiver, so it chains straight after construction, as
 * BranchRepository does.
 */
fun LinkProperties.addBranchProperties(branchProperties: BranchProperties): LinkProperties {
    this.addControlParameter("remote_id", branchProperties.remoteId)
    this.addControlParameter("section_title", branchProperties.sectionTitle)
    this.addControlParameter("from_user_name", branchProperties.fromUserName)
    this.addControlParameter("from_user_image", branchProperties.fromUserImage)
    this.addControlParameter("from_user", branchProperties.fromUser)
    return this
}
