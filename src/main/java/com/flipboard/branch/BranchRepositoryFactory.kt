/*
 * Builds BranchRepository instances from injected callbacks and adapts a two-argument error logger
 * into the string-only logger the repository expects.
 */
package com.flipboard.branch

import android.content.Context
import android.content.Intent
import model.BranchProperties

object BranchRepositoryFactory {

    fun createRepository(
        context: Context,
        isReportBugEnabled: Boolean,
        logBranchErrorToFirebase: (String) -> Unit,
        shortenUrl: (String) -> String,
        inviteUrlHandler: (String, BranchProperties?) -> Intent,
        isBranchEnabled: Boolean
    ): BranchRepository {
        return BranchRepository(
            context = context,
            isReportBugEnabled = isReportBugEnabled,
            logToFirebase = logBranchErrorToFirebase,
            shortenUrl = shortenUrl,
            inviteUrlHandler = inviteUrlHandler,
            isBranchEnabled = isBranchEnabled
        )
    }

    /**
     * Each logged message is paired with a fresh RuntimeException carrying a fixed text, so the
     * remote logger receives a throwable while the actual detail travels as the string.
     */
    fun wrapErrorLogger(logToFirebaseFunction: (Throwable, String) -> Unit): (String) -> Unit {
        return { errorMessage ->
            logToFirebaseFunction(RuntimeException("There was a problem with a Branch URL"), errorMessage)
        }
    }
}
