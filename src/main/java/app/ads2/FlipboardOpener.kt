/*
 * Routes briefing, section and share actions either into this app or out to the Flipboard app or
 * its Play Store page. Each public method first checks whether the current user has no Flipboard
 * account. Users with an account stay in-app. Others go to the installed flipboard.app package, to
 * an in-app section dialog, or to a Play Store listing built by buildPlayStoreIntent. Every
 * outbound launch is followed by logOpenEvent with the matching target id.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.android.util.isPackageEnabled
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.res3.AnimResources

object FlipboardOpener {

    /**
     * Builds a Play Store details link for flipboard.app with a referrer query. Example: campaign
     * "c" gives referrer "utm_source=briefing&utm_medium=briefing_plus&utm_campaign=c".
     * appendQueryParameter percent-encodes that value, so its & and = stay inside the one
     * parameter.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
        uri.appendQueryParameter("id", "flipboard.app")
        val referrerPairs = mapOf(
                "utm_source" to "briefing",
                "utm_medium" to "briefing_plus",
                "utm_campaign" to campaign)
        uri.appendQueryParameter("referrer", referrerPairs.entries.joinToString("&") { "${it.key}=${it.value}" })
        intent.data = uri.build()
        intent.setPackage("com.android.vending")
        // NEW_TASK lets callers start this intent from a Context that is not an activity, as
        // openBriefing may do.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return intent
    }

    @JvmStatic
    fun openBriefing(context: Context, navFrom: String, campaign: String) {
        // The checks run in order: having an account wins over an installed Flipboard app, and the
        // Play Store is the fallback.
        val (intent, title) = when {
            !FlipboardManager.instance.currentUser!!.hasNoFlipboardAccount() -> {
                LaunchActivity.createIntent(context, navFrom) to UsageEvent.TargetId.briefing
            }
            context.packageManager.isPackageEnabled("flipboard.app") -> {
                Intent().apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                } to UsageEvent.TargetId.flipboard
            }
            else -> {
                buildPlayStoreIntent(campaign) to UsageEvent.TargetId.play_store
            }
        }
        // The event is logged only after startActivity returns, so a launch that throws logs
        // nothing.
        context.startActivity(intent)
        logOpenEvent(title, navFrom)
    }

    @JvmStatic
    fun openSection(activity: Activity,
                    sectionLink: ValidSectionLink,
                    inapp: Boolean,
                    navFrom: String,
                    sectionReferralEntryPoint: String? = null,
                    sectionReferralEntryDetails: String? = null,
                    ad: Ad? = null,
                    sectionContainingAd: Section? = null,
                    campaign: String = "briefing_plus_unknown") {
        // Without an account, an installed Flipboard app opens the section by deep link on its
        // remote id. Otherwise inapp keeps the section in this app, and if inapp is false the Play
        // Store opens with campaign. Users with an account always get the in-app dialog.
        if (FlipboardManager.instance.currentUser!!.hasNoFlipboardAccount()) {
            if (activity.packageManager.isPackageEnabled("flipboard.app")) {
                Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                    setPackage("flipboard.app")
                    activity.startActivity(this)
                }
                logOpenEvent(UsageEvent.TargetId.flipboard, navFrom)
            } else if (inapp) {
                // The in-app path logs no open_flipboard event, unlike the two outbound paths.
                showSectionDialog(sectionLink, ad, sectionContainingAd, activity, navFrom,
                        sectionReferralEntryPoint, sectionReferralEntryDetails)
            } else {
                activity.startActivity(buildPlayStoreIntent(campaign))
                logOpenEvent(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            showSectionDialog(sectionLink, ad, sectionContainingAd, activity, navFrom,
                    sectionReferralEntryPoint, sectionReferralEntryDetails)
        }
    }

    @JvmStatic
    private fun showSectionDialog(sectionLink: ValidSectionLink,
                                  ad: Ad?,
                                  sectionContainingAd: Section?,
                                  activity: Activity,
                                  navFrom: String,
                                  sectionReferralEntryPoint: String?,
                                  sectionReferralEntryDetails: String?) {
        // The launcher is built from the link plus the optional ad context, and the intent it
        // opens is tagged with extra_launched_from_samsung.
        SectionLauncher.factory.fromValidSectionLink(sectionLink, ad, sectionContainingAd).open(activity, navFrom) {
            it.putExtra("extra_launched_from_samsung", true)
        }
        // Called right after open so these animations apply to the transition it starts.
        activity.overridePendingTransition(AnimResources.enter_anim, AnimResources.exit_anim)
    }

    /**
     * Records an open_flipboard event in the general category; title holds the target id, not a
     * display title.
     */
    private fun logOpenEvent(title: UsageEvent.TargetId, navFrom: String) {
        val logEvent = UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general)
        logEvent.set(UsageEvent.CommonEventData.target_id, title)
        logEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        logEvent.submit()
    }

    /**
     * Without an account, sends the item's sourceURL as plain text to the Flipboard app's share
     * alias, or opens the Play Store if that app is disabled. With an account, hands off to
     * SocialHelper's card action at the given anchor.
     */
    fun shareItem(activity: FlipboardActivity, item: FeedItem, anchor: View?, sectionButton: View?, navFrom: String, campaign: String) {
        if (FlipboardManager.instance.currentUser!!.hasNoFlipboardAccount()) {
            val (intent, itemType) = when {
                activity.packageManager.isPackageEnabled("flipboard.app") -> {
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                        type = "text/plain"
                        setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                    } to UsageEvent.TargetId.flipboard
                }
                else -> {
                    buildPlayStoreIntent(campaign) to UsageEvent.TargetId.play_store
                }
            }
            activity.startActivity(intent)
            logOpenEvent(itemType, navFrom)
        } else {
            SocialHelper.handleCardAction(activity, anchor, null, item, navFrom, null, sectionButton)
        }
    }
}
