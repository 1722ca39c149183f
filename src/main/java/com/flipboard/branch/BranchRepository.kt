/*
 * Wraps the Branch SDK to build share links, read cached referral data and run session setup,
 * decoding referral JSON into BranchProperties. The init block, loadCachedProperties and
 * setupBranch leave the SDK untouched when isBranchEnabled is false. Decode and SDK errors go to
 * logToFirebase instead of being thrown. isInitialized turns true only after referral JSON decodes
 * successfully.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import model.BranchProperties
import io.branch.referral.Branch
import serialization.JsonProvider

class BranchRepository(
    context: Context,
    isReportBugEnabled: Boolean,
    private val logToFirebase: (String) -> Unit,
    private val shortenUrl: (String) -> String,
    private val inviteUrlHandler: (String, BranchProperties?) -> Intent?,
    val isBranchEnabled: Boolean
) {

    /**
     * Set only after a successful decode and never reset to false in this class.
     */
    var isInitialized: Boolean = false
        private set

    init {
        if (isBranchEnabled) {
            if (isReportBugEnabled) Branch.enableLogging()
            // Obtaining the auto instance here initialises the SDK singleton that later Branch
            // calls use.
            Branch.getAutoInstance(context)
        }
    }

    // Emits the shortened Branch link, turned into an invite intent.
    suspend fun getBranchDeepLink(context: Context, branchProperties: BranchProperties): Flow<Intent?> = callbackFlow {
        if (!isBranchEnabled) {
            // When Branch is disabled, the producer is cancelled and the channel closed, so
            // collectors see cancellation rather than a URL.
            cancel("Tried to create branch deeplink while branch was disabled")
            channel.close()
        }

        val linkProperties = LinkProperties().addBranchProperties(branchProperties)
        val universalObject = BranchUniversalObject()
        // The callback closes the channel after sending once, so the flow yields at most one URL.
        universalObject.generateShortUrl(context, linkProperties) { url, error ->
            if (url == null) {
                // A null url cancels the flow instead of emitting, so collectors never receive a
                // null link from this step.
                cancel("There was an error creating a branch deeplink: ${error?.message}")
                return@generateShortUrl
            }
            trySendBlocking(shortenUrl(url))
                .onFailure {
                    // The failure cause may be null, hence the fallback message.
                    logToFirebase(it?.stackTraceToString() ?: "Error emitting branch deeplink")
                }
            channel.close()
        }
        // Suspends until the callback closes the channel or the collector cancels; callbackFlow
        // requires this call to keep the producer open.
        awaitClose()
    }.map { url ->
        inviteUrlHandler(url, branchProperties)
    }

    fun loadCachedProperties(context: Context): BranchProperties? {
        if (!isBranchEnabled) return null
        // Missing cached referral JSON yields null without logging anything.
        return Branch.getAutoInstance(context).latestReferringParams?.let { json ->
            try {
                JsonProvider.getJson().run {
                    decodeFromString<BranchProperties>(json.toString()).also { isInitialized = true }
                }
            } catch (e: Exception) {
                logToFirebase(e.stackTraceToString())
                null
            }
        }
    }

    fun setupBranch(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        if (!isBranchEnabled) {
            branchSetupCompleteListener(null)
            return
        }
        // The launch intent's data is read before the session starts and handed to the SDK through
        // withData.
        val data = activity.intent.data
        Branch.sessionBuilder(activity).withCallback(Branch.BranchReferralInitListener { json, error ->
            try {
                // Null JSON and JSON that fails to decode both reach the listener as null.
                val branchProperties = if (json != null) {
                    try {
                        JsonProvider.getJson().run {
                            decodeFromString<BranchProperties>(json.toString())
                        }
                    } catch (e: Exception) {
                        logToFirebase(e.stackTraceToString())
                        null
                    }
                } else null
                branchSetupCompleteListener(branchProperties)
                // The flag changes only after the listener returns, so the listener still sees the
                // earlier value.
                if (branchProperties != null) {
                    isInitialized = true
                }
                // The listener runs even when error is non-null; the error is only logged
                // afterwards.
                if (error != null) {
                    logToFirebase(error.message)
                }
            } catch (e: Exception) {
                // Exceptions from decoding or from the listener itself are logged here instead of
                // escaping the SDK callback.
                logToFirebase(e.stackTraceToString())
            }
        }).withData(data).init()
    }
}
