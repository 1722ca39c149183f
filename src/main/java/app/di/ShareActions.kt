/*
 * Exposes app services as plain function objects and instances: launching the app, identifying the
 * user, logging errors, shortening URLs, checking invite eligibility and building an invite share
 * intent. Each getter returns either a shared singleton or a new function object that captures the
 * context or client it was given. The invite intent combines string resources filled with
 * BranchProperties values and, on newer platforms, a broadcast callback for the chosen share
 * target.
 */
package app.di

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.ads2.BranchDeepLinkHandler
import app.android.util.PendingIntentFlags
import app.res3.StringRes
import com.flipboard.branch.BranchHelper
import flipboard.activities.LaunchActivity
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.util.ActivityIntents
import model.BranchProperties
import java.util.Locale

object ShareActions {
    /**
     * A null source is replaced with "app_launch". The first launch opens the main intent, and
     * later launches go through LaunchActivity.
     */
    fun getLaunchActivityAction(context: Context): Function1<String?, Unit> =
        object : Function1<String?, Unit> {
            override fun invoke(p1: String?) {
                val intent = if (FlipboardManager.instance.isFirstLaunch()) {
                    ActivityIntents.createMainIntent(context, p1 ?: "app_launch")
                } else {
                    LaunchActivity.createIntent(context, p1 ?: "app_launch")
                }
                context.startActivity(intent)
            }
        }

    fun getFlipboardManager(): FlipboardManager = FlipboardManager.instance

    fun getIdentifyUser(): Function2<String, String, Unit> = IdentifyUserFunction

    fun getErrorLogger(): Function2<Throwable, String?, Unit> = LogToServerFunction

    fun getShortenUrl(flipboardManager: FlipboardManager): Function1<String, String> {
        // The client is read once, when the getter runs, and captured by the returned function.
        val flapClient = flipboardManager.flapClient
        return object : Function1<String, String> {
            override fun invoke(url: String): String {
                return flapClient.shortenUrlBlocking(url)
            }

        }
    }

    /**
     * Requires either the invite setting or a signed-in user, and also a current locale string
     * exactly equal to "en_US", so an "en_CA" override hides the invite.
     */
    fun shouldShowInvite(): Boolean {
        return (AppSettings.current().enableInviteFriendToFollowTopic ||
            FlipboardManager.instance.isUserSignedIn())
            && LocaleOverride.getCurrentLocale() == Locale.US.toString()
    }

    fun isUserSignedIn(flipboardManager: FlipboardManager) = flipboardManager.isUserSignedIn()

    fun getBranchSdk(): BranchHelper {
        return BranchDeepLinkHandler
    }

    fun getBranchInviteIntent(context: Context): Function2<String, BranchProperties, Intent> {

        return object : Function2<String, BranchProperties, Intent> {
            override fun invoke(branchUrl: String, branchProperties: BranchProperties): Intent {
                // Takes the text before the first space, so a full name "A B" gives "A". A name
                // without spaces is used whole.
                val firstname = branchProperties.fullName.split(" ").first()

                val inviteMessage = context.getString(StringRes.branch_invite_body)
                // The title fills the first two format slots and the URL the third.
                val inviteMessageText = String.format(inviteMessage, branchProperties.title, branchProperties.title, branchUrl)

                val subject = context.getString(StringRes.branch_invite_subject)
                val subjectText = String.format(subject, firstname, branchProperties.title)

                val sharingIntent = Intent()

                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteMessageText)
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText)
                sharingIntent.type = "text/plain"

                // From API 22, the chooser takes an IntentSender, which lets
                // InviteBroadcastReceiver hear about the chosen target. Older versions get a plain
                // chooser.
                return if (Build.VERSION.SDK_INT > 21) {
                    // The fixed request code with FLAG_UPDATE_CURRENT reuses and updates one
                    // PendingIntent across calls. The second argument asks applyMutabilityFlag for
                    // a mutable intent.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context, 100110, Intent(context, InviteBroadcastReceiver::class.java), PendingIntentFlags.applyMutabilityFlag(
                            PendingIntent.FLAG_UPDATE_CURRENT, true)
                    )
                    Intent.createChooser(sharingIntent, null, pendingIntent.intentSender)
                } else {
                    Intent.createChooser(sharingIntent, null)
                }
            }

        }
    }

}
