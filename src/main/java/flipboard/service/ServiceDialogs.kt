/*
 * Builds and shows account, email, upgrade, relogin, privacy and limited-access dialogs from one
 * singleton object, and decides when a rating prompt becomes due. Most show methods configure an
 * AlertDialogFragment, ActionDialog or MaterialAlertDialogBuilder and attach a private callback
 * class that does the follow-up work: starting another activity, calling the flap service on an IO
 * thread and observing on the main thread, or finishing the current activity. Usage events are
 * built alongside most dialogs and are submitted either at once or when the dialog closes. The
 * isReloggingIn flag is shared between showReloginDialog and ReloginListener, so a second relogin
 * dialog is not shown while one is open or its login is running.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.gui.dialog.DialogCallback as Page
import app.android.util.MessageFormatter
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.ActionDialog
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import app.ads2.AccountNavigation
import app.ads2.ActivityCallback
import app.ads2.FlipLog
import app.ads2.HappyUserTracker
import app.ads2.ShareUtils
import app.ads2.setTitleFromRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res3.R
import java.io.IOException

object ServiceDialogs {

    /** Whether a relogin dialog is showing or its login is under way. */
    private var isReloggingIn = false

    /**
     * Returns the object itself, so Java callers can reach the singleton through a static getter.
     */
    @JvmStatic
    val instance: ServiceDialogs
        get() = this

    /**
     * Primary action of the email confirmation ActionDialog. It asks the server to send a
     * confirmation to emailAddress, then shows a success dialog or a failure toast on the main
     * thread. sectionId and navFrom are only copied into the click usage event.
     */
    private class ConfirmEmailAction(private val emailAddress: String, private val activity: FlipboardActivity, private val sectionId: String?, private val navFrom: String?) : () -> Unit {

        override fun invoke() {
            sendConfirmEmail()
        }

        private fun sendConfirmEmail() {
            // updateEmail runs on an IO thread, and the result is observed on the main thread so
            // both dialog and toast touch the UI safely. doOnNext and doOnError handle the two
            // outcomes, and the EditionChangedEvent subscriber consumes the stream.
            FlipboardManager.instance.flapClient.service.updateEmail(emailAddress).subscribeOnIo().observeOnMainThread().doOnNext {result -> showConfirmSentDialog(activity, emailAddress, result) }.doOnError { e -> showConfirmFailure(activity, e)}.subscribe(EditionChangedEvent())

            // The click event is submitted right after the request is started, without waiting for
            // it to finish, so it is logged whether or not the send succeeds.
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, "tap_send")
            usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }

        private fun showConfirmSentDialog(activity: FlipboardActivity, emailAddress: String?, result: FlapObjectResult<String>?) {
            val confirmSentDialog = AlertDialogFragment()
            confirmSentDialog.setTitleRes(R.string.confirm_sent_title)
            confirmSentDialog.setMessage(activity.getString(R.string.confirm_sent_message_format, emailAddress))
            confirmSentDialog.setPositiveButtonRes(R.string.open_mail_client)
            confirmSentDialog.setNegativeButtonRes(R.string.cancel)
            confirmSentDialog.setCallback(object : DialogCallback() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                    usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                    usageEvent.set(UsageEvent.CommonEventData.method, "open_mail")
                    usageEvent.submit()

                    // Builds a selector intent for the main activity of the app category
                    // registered for email, so the user lands in their mail app to open the
                    // confirmation.
                    val mailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                    // Started through the dialog fragment rather than the activity, so the launch
                    // is tied to the fragment's host.
                    confirmSentDialog.startActivity(mailIntent)
                }

                // Only the cancel path logs "not_now". Tapping the negative button does not reach
                // this method unless AlertDialogFragment routes it here.
                override fun onCancel(dialog: DialogFragment) {
                    val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                    usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                    usageEvent.set(UsageEvent.CommonEventData.method, "not_now")
                    usageEvent.submit()
                }
            })
            // The tag "confirm_success_dialog" names this fragment in the activity's fragment
            // manager.
            confirmSentDialog.showFromActivity(activity, "confirm_success_dialog")

            // The "enter" event is logged once the dialog has been handed to the activity, and
            // pairs with the "exit" events in the callbacks above.
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
            usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
            usageEvent.submit()
        }

        /**
         * The throwable is not inspected; every failure produces the same generic toast.
         */
        private fun showConfirmFailure(activity: FlipboardActivity, t: Throwable) {
            activity.toaster.showMessage(activity.getString(R.string.confirm_sent_failure))
        }
    }

    /**
     * Secondary (cancel) action of the email confirmation dialog. It only records a
     * "tap_cancel_email" usage event and performs no other work.
     */
    private class SecondaryEmailAction(private val sectionId: String?, private val navFrom: String?) : () -> Unit {

        override fun invoke() {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.method, "tap_cancel_email")
            usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
    }

    /**
     * Handles the three outcomes of the relogin dialog. Positive launches ServiceLoginActivity and
     * reconciles sections when it returns. Negative and cancel only release the isReloggingIn
     * flag, and negative may also close the activity. Every path clears the flag, so a later
     * showReloginDialog call can show a new dialog.
     */
    private class ReloginListener(private val manager: FlipboardManager, private val keepActivityOpen: Boolean, private val activity: FlipboardActivity, private val service: String, private val sectionId: String?) : DialogCallback() {

        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            val user = manager.currentUser
            // The extras tell the login screen which service to log into, to open the section
            // after success, and that it was opened from relogin. The "thanks" service gets one
            // extra entry-point value.
            val intent = Intent(activity, ServiceLoginActivity::class.java)
            intent.putExtra("service", service)
            intent.putExtra("viewSectionAfterSuccess", true)
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
            if ("thanks" == service) {
                intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
            }
            intent.putExtra("extra_entry_section_id", sectionId)
            // Captured before login starts, so the account afterwards can be compared by
            // accountKey to detect a switch to another user.
            val oldAccount = user.findAccount(service)

            // The flag is cleared first, so a further relogin can be requested whatever the result
            // code.
            activity.startActivityForResultWithCallback(intent, 200) { i, resultCode, intent ->
                isReloggingIn = false
                if (resultCode == Activity.RESULT_OK) {
                    val newAccount = user.findAccount(service)
                    val log = manager.log
                    if (log.isEnabled) {
                        // The log tag is the plain FlipLog tag for the main log. For any other log
                        // it is that tag followed by ": " and the log's name.
                        Log.i(if (log == FlipLog.main) FlipLog.tag() else FlipLog.tag() + ": " + log.name, "relogin succeeded: old=$oldAccount, new=$newAccount")
                    }
                    // Sections are removed only when both accounts exist and their keys differ. If
                    // either account is null, or the keys match, the sections are updated for the
                    // new account instead.
                    if (oldAccount != null && newAccount != null && oldAccount.accountKey != newAccount.accountKey) {
                        // Account was relogged in with a different user so remove the relevant sections
                        user.removeSectionsForService(service)
                    } else {
                        user.updateSectionsForAccount(newAccount)
                    }
                    // relogin was successful -- close all SectionActivities
                    FlipboardActivity.forEachActivity(SectionActivity::class.java, object : ActivityCallback<SectionActivity> {
                        override fun call(arg: SectionActivity) {
                            arg.finish()
                        }
                    })
                } else {
                    val log = manager.log
                    if (log.isEnabled) {
                        Log.i(if (log == FlipLog.main) FlipLog.tag() else FlipLog.tag() + ": " + log.name, "relogin failed: $service")
                    }
                }
            }

        }

        /**
         * Declining the relogin finishes the current activity unless the caller asked for it to
         * stay open through keepActivityOpen.
         */
        override fun onNegativeClick(dialog: DialogFragment) {
            super.onNegativeClick(dialog)
            isReloggingIn = false
            if (!keepActivityOpen) {
                activity.finish()
            }
        }

        /**
         * Cancelling, for example with back or an outside tap, only clears the flag and never
         * finishes the activity.
         */
        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            isReloggingIn = false
        }
    }

    /**
     * Callback for the upgrade dialog. The event arrives with success set to 0. A positive click
     * sets it to 1, and the event is submitted once the dialog is dismissed, so each dialog
     * produces one event that records whether the user chose to upgrade. startVersion is the
     * version read when the dialog was built.
     */
    private class UpgradeListener(
            val activity: Activity,
            val event: UsageEvent,
            private val startVersion: Long
    ) : DialogCallback() {

        override fun onPositiveClick(dialog: DialogFragment) {
            super.onPositiveClick(dialog)
            val downloadURL = AppSettings.getSettings().appDownloadURL
            // With no download URL in AppSettings, the positive click opens nothing but is still
            // recorded as a success.
            if (downloadURL != null) {
                // On the device branch flagged by FlipboardManager, a store-specific action with a
                // fixed product extra is used instead of opening the URL.
                if (FlipboardManager.isNookDevice) {
                    val intent = Intent()
                    intent.action = "com.bn.sdk.shop.details"
                    intent.putExtra("product_details_ean", "2940043906816")
                    activity.startActivity(intent)
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL)))
                }
            }
            event.set(UsageEvent.CommonEventData.success, 1)
        }

        /**
         * A forced upgrade cannot be dismissed by cancelling. If startVersion is still below the
         * minimum, the hosting activity is finished.
         */
        override fun onCancel(dialog: DialogFragment?) {
            super.onCancel(dialog)
            if (isBelowMinimumVersion(startVersion)) {
                activity.finish()
            }
        }

        /**
         * Submitting here rather than in each click handler gives exactly one submit per dialog,
         * whichever button or cancel closed it.
         */
        override fun onDismiss(dialog: DialogFragment) {
            super.onDismiss(dialog)
            event.submit()
        }
    }

    /**
     * The positive button opens UpdateAccountActivity from the dialog fragment so the user can
     * change profile visibility, then dismisses the dialog. The negative button only dismisses it.
     */
    private class UpdateAccountListener(private val fragment: AlertDialogFragment) : DialogCallback() {

        override fun onPositiveClick(dialog: DialogFragment) {
            fragment.startActivity(Intent(fragment.context, UpdateAccountActivity::class.java))
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * The positive button opens account settings on the "detail" screen so an email address can be
     * added. Both buttons dismiss the dialog.
     */
    private class RequireEmailListener(private val activity: FlipboardActivity) : DialogCallback() {

        override fun onPositiveClick(dialog: DialogFragment) {
            AccountNavigation.openAccountSettings(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Turns the running app's version name into a comparable number with the manager's
     * parseVersion, the same parser used for the AppSettings thresholds.
     */
    private fun getCurrentVersion(): Long {
        val instance = FlipboardManager.instance
        return instance.parseVersion(instance.versionName)
    }

    /**
     * Returns false when no minimum version is configured. Otherwise it compares the parsed
     * values, so a minimum that parses larger than currentVer means an upgrade is required.
     */
    private fun isBelowMinimumVersion(currentVer: Long): Boolean {
        val appMinimumVersion = AppSettings.getSettings().appMinimumVersion
        val instance = FlipboardManager.instance
        return appMinimumVersion != null && instance.parseVersion(appMinimumVersion) > currentVer
    }

    /**
     * Works like isBelowMinimumVersion, but against the latest published version. A missing
     * setting means no update is offered.
     */
    private fun isUpdateAvailable(currentVer: Long): Boolean {
        val instance = FlipboardManager.instance
        val appLatestVersion = AppSettings.getSettings().appLatestVersion
        return appLatestVersion != null && instance.parseVersion(appLatestVersion) > currentVer
    }

    /**
     * Displays dialog asking user if they wish to make their profile public to access a feature.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        // forReason picks the title: "comment" and "flip" have their own titles, and any other
        // value, including "follow", falls back to the follow title.
        val updateProfileDialog = AlertDialogFragment()
        updateProfileDialog.setTitleRes(when (forReason) {
                "comment" -> R.string.publish_profile_comment_title
                "flip" -> R.string.publish_profile_flip_title
                else -> R.string.publish_profile_follow_title
            }
        )
        updateProfileDialog.setMessageRes(R.string.publish_profile_message)
        updateProfileDialog.setPositiveButtonRes(R.string.publish_profile_ok)
        updateProfileDialog.setNegativeButtonRes(R.string.cancel)
        updateProfileDialog.setCallback(UpdateAccountListener(updateProfileDialog))
        updateProfileDialog.showFromActivity(activity, "make_profile_public")
    }

    /**
     * Displays dialog mentioning that an email address is required or displays a confirmation dialog if `emailAddress` is available.
     */
    fun showEmailDialog(
            activity: FlipboardActivity,
            sectionId: String?,
            sectionTitle: String?,
            emailAddress: String?,
            forReason: String,
            navFrom: String
    ) {
        // An empty string is treated like null, so emailAddress "" leads to the "add an email"
        // dialog rather than a confirmation addressed to nothing.
        if (emailAddress.isNullOrEmpty()) {
            val dialog = AlertDialogFragment()
            dialog.setMessageRes(
                    when (forReason) {
                        "comment" -> R.string.require_email_for_comment
                        "flip" -> R.string.require_email_for_flip
                        else -> R.string.require_email
                    }
            )
            dialog.setPositiveButtonRes(R.string.require_email_add)
            dialog.setNegativeButtonRes(R.string.cancel)
            dialog.setCallback(RequireEmailListener(activity))
            dialog.showFromActivity(activity, "require_email")

            // This event is submitted as soon as the dialog is shown, with type "require_email".
            // The confirmation branch below logs type "confirm_email".
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, "require_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        } else {
            val title = activity.getString(R.string.confirm_dialog_title)
            // The format resource receives emailAddress and then sectionTitle as its arguments.
            // sectionTitle may be null.
            val message = activity.getString(
                    when (forReason) {
                        "comment" -> R.string.confirm_dialog_message_for_comment
                        "flip" -> R.string.confirm_dialog_message_for_flip
                        else -> R.string.confirm_dialog_message
                    },
                    emailAddress,
                    sectionTitle
            )
            // ActionDialog takes lambdas rather than a DialogCallback: the send button runs
            // ConfirmEmailAction and the cancel button runs SecondaryEmailAction.
            val confirmDialog = ActionDialog.create(activity, title, message)
            confirmDialog.setPrimaryActionRes(
                    R.string.confirm_dialog_send,
                    ConfirmEmailAction(emailAddress, activity, sectionId, navFrom)
            )
            confirmDialog.setSecondaryActionRes(
                    R.string.cancel,
                    SecondaryEmailAction(sectionId, navFrom)
            )
            confirmDialog.show()

            val usageEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, "confirm_email")
            usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
    }

    /**
     * Shows the upgrade prompt. When the running version is below the configured minimum, the
     * negative button is left out and the event is tagged "forced", so the only button leads to
     * the download.
     */
    fun showUpgradeDialog(activity: Activity) {
        val upgradeDialog = AlertDialogFragment()
        val currentVer = getCurrentVersion()
        // The event type is "exit" with success 0 up front. UpgradeListener may change success to
        // 1 and submits the event on dismiss.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        usageEvent.set(UsageEvent.CommonEventData.type, "update_app")
        usageEvent.set(UsageEvent.CommonEventData.success, 0)
        upgradeDialog.setCallback(UpgradeListener(activity, usageEvent, currentVer))
        upgradeDialog.setPositiveButtonRes(R.string.dialog_upgrade_now)
        if (isBelowMinimumVersion(currentVer)) {
            usageEvent.set(UsageEvent.CommonEventData.display_style, "forced")
        } else {
            upgradeDialog.setNegativeButtonRes(R.string.cancel_button)
        }
        upgradeDialog.setMessageRes(R.string.dialog_upgrade_message)
        // The activity must be a FlipboardActivity, because the fragment manager is read from that
        // type. Any other Activity throws ClassCastException here.
        upgradeDialog.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

   /**
    * The count defaults to 0 when never stored. With maxTimesToDisplayRateMe at 3, counts 0 to 2
    * return false and 3 returns true. A maximum of 0 or less always counts as reached.
    */
   fun hasReachedRateMeLimit(sharedPrefs: SharedPreferences): Boolean {
       return sharedPrefs.getInt("rate_me_shown_count", 0) >= AppSettings.getSettings().maxTimesToDisplayRateMe
   }

    /**
     * Compare the time of the last upgrade or rate alert and offer to upgrade if there is a newer version
     * available; flags a pending rate prompt when one is due.
     */
    fun showUpdateOrRatePrompts(activity: Activity) {
        // Runs two independent checks: it may show the upgrade dialog at once, and it may mark a
        // rating prompt as pending for HappyUserTracker. Both read and write the shared
        // "rate_time" preference.
        val manager = FlipboardManager.instance
        val launchCount = manager.launchCount
        val appSettings = AppSettings.getSettings()
        val currentTimeMillis = System.currentTimeMillis()
        val prefs = manager.prefs
        val rateTime = prefs.getLong("rate_time", 0)
        val updateAlertCount = prefs.getInt("update_alert_count", 0)
        // A maxUpdateAlerts of 0 or less disables the cap. With a cap of 2 and update_alert_count
        // at 2, no further upgrade alert is shown.
        val maxUpdateAlertsReached = appSettings.maxUpdateAlerts > 0 && updateAlertCount >= appSettings.maxUpdateAlerts
        val currentVer = getCurrentVersion()
        // Each of these must hold: the cap is not reached, at least 86,400,000 ms (one day) have
        // passed since "rate_time", the launch count is strictly above the setting, and a newer or
        // required version exists. For example, rate_time 1,000 ms before now blocks the alert.
        if (!maxUpdateAlertsReached && rateTime < currentTimeMillis - 86400000L && launchCount > appSettings.minLaunchesToDisplayUpdate && (isUpdateAvailable(currentVer) || isBelowMinimumVersion(currentVer))) {
            // The timestamp and counter are saved before the dialog is shown, so a crash or quick
            // relaunch cannot show the alert again within the same day.
            prefs.edit().putLong("rate_time", currentTimeMillis).putInt("update_alert_count", updateAlertCount + 1).apply()
            showUpgradeDialog(activity)
        }
        val isHappyUser = HappyUserTracker.isHappyUser()
        var shouldShowRateDialog = false
        // The rating check runs only when a rating URL is configured.
        if (appSettings.appRatingURL != null) {
            val state = prefs.getString("rate_state", null)
            val rateLaunch = prefs.getInt("rate_launch", 0)
            // The check continues only if the user has not answered "yes" or "no" locally, has no
            // rateMeReply on the server, and has not hit the display limit. A state of null or
            // "later" continues.
            if ((state == null || state != "no" && state != "yes") && manager.currentUser.rateMeReply == null && !hasReachedRateMeLimit(prefs)) {
                // On the first eligible launch, when no rate time is stored, the launch count and
                // time are stored as a baseline and nothing is prompted. Later calls measure from
                // this baseline.
                if (rateTime == 0L) {
                    prefs.edit().putInt("rate_launch", launchCount).putLong("rate_time", currentTimeMillis).apply()
                } else if (state == null || state != "later" || currentTimeMillis >= rateTime + appSettings.minTimeToDisplayRateMeAfterRateLater * 1000L) {
                    // Both thresholds count from the baseline. With rateLaunch 5,
                    // minLaunchesToDisplayRateMe 10 and minTimeToDisplayRateMe 3600, the prompt is
                    // due from launch 15, once an hour has passed since rate_time, and only if the
                    // user counts as happy.
                    val minTimeMet = currentTimeMillis >= rateTime + appSettings.minTimeToDisplayRateMe * 1000L
                    val minLaunchesMet = launchCount >= rateLaunch + appSettings.minLaunchesToDisplayRateMe
                    shouldShowRateDialog = minTimeMet && minLaunchesMet && isHappyUser
                }
            }
        }
        if (shouldShowRateDialog) {
            // Only a pending flag is set here. Showing the rating dialog is left to
            // HappyUserTracker's users.
            HappyUserTracker.setPendingFlag(true)
        }
    }

    /**
     * Asks the user to log into service again. A null service does nothing, and so does a call
     * made while another relogin is pending. A dialog is shown only if the current activity exists
     * and its fragments are resumed; otherwise the request is dropped without setting the flag.
     */
    fun showReloginDialog(service: String?, sectionId: String?, message: String?, keepActivityOpen: Boolean) {
        val manager = FlipboardManager.instance
        val log = manager.log
        if (log.isEnabled) {
            Log.d(if (log == FlipLog.main) FlipLog.tag() else FlipLog.tag() + ": " + log.name, "relogin $service, isReloggingIn=${isReloggingIn}")
        }
        if (service != null && !isReloggingIn) {
            val configService = manager.configService(service)
            // currentActivity is cast to a nullable FlipboardActivity, so a null current activity
            // skips the dialog, while an activity of another type would throw.
            val activity1 = manager.currentActivity as FlipboardActivity?
            if (activity1 != null && activity1.isFragmentsResumed) {
                // The flag is set before the dialog is shown. ReloginListener clears it on every
                // button and on cancel.
                isReloggingIn = true
                val reloginDialog = AlertDialogFragment()
                /**
                 * If a message was not explicitly provided, fall back on the generic
                 * relogin message for the service.
                 */
                reloginDialog.setMessage(message ?: MessageFormatter.format(manager.appContext.getString(R.string.relogin_to_service_message), configService.name))
                reloginDialog.setNegativeButtonRes(R.string.cancel_button)
                reloginDialog.setPositiveButtonRes(R.string.ok_button)
                // service is non-null here because of the guard above, which lets it be passed to
                // the listener as a String.
                reloginDialog.setCallback(ReloginListener(manager, keepActivityOpen, activity1, service, sectionId))
                reloginDialog.show(activity1.supportFragmentManager, "relogin")
            }
        }
    }

    /**
     * @param disabledInList - Whether the account in question should display the disabled prompt. We only want to
     * show this in comment and subscribe overlays, not the server driven prompts.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlertForService(activity: FlipboardActivity, service: String, disabledInList: Boolean, response: Page): Boolean {
        // Must be called on the UI thread, because it may create and show a fragment.
        ShareUtils.checkUiThread("FlipboardManager:tryShowLimitedAccessAlertForService")
        val instance = FlipboardManager.instance
        val configService = instance.configService(service)
        var resMessageId = 0
        var resTitleId = 0
        // Only services that come from the server config and are subscription services can produce
        // a prompt. Any other service leaves both ids at 0.
        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val account = instance.currentUser.findAccount(service)
            // With no account, or an account that is not metered, the user gets the subscribe
            // prompt. A metered account with no valid subscription, or any metered account when
            // disabledInList is set, gets the disabled message with the button title.
            if (account == null) {
                resMessageId = getLimitedAccessMessageRes(service)
                resTitleId = getLimitedAccessTitleRes(service)
            } else if (!account.isMetered) {
                resMessageId = getLimitedAccessMessageRes(service)
                resTitleId = getLimitedAccessTitleRes(service)
            } else if (!account.hasValidSubscription() || disabledInList) {
                resMessageId = getLimitedAccessDisabledRes(service, disabledInList)
                resTitleId = getLimitedAccessButtonRes(service)
            }
        }
        // A zero id, which any unknown service gets from the helpers below, or a non-resumed
        // activity means no dialog and false. The caller can then take its own path, and response
        // is never attached.
        return if (resMessageId <= 0 || resTitleId <= 0 || !activity.resumed) {
            false
        } else {
            val dialog = activity.createAlertDialog(resMessageId, resTitleId)
            dialog.setCallback(response)
            dialog.show(activity.supportFragmentManager, "limited_access")
            true
        }
    }

    /**
     * Maps the two recognized service keys to message strings. Any other key returns 0, which
     * suppresses the alert.
     */
    private fun getLimitedAccessMessageRes(service: String): Int {
        return if ("nytimes" == service) {
            R.string.comment_limited_access_kaywa
        } else if ("ft" == service) {
            R.string.subscription_limited_access_message
        } else 0
    }

    /**
     * Title string for the subscribe prompt, with the same two keys. Any other key returns 0.
     */
    private fun getLimitedAccessTitleRes(service: String): Int {
        return if ("nytimes" == service) {
            R.string.subscription_prompt_title_kaywa
        } else if ("ft" == service) {
            R.string.subscription_prompt_title_financial_times
        } else 0
    }

    /**
     * Used as the title id in the disabled case. For "nytimes" it returns the same string as
     * getLimitedAccessTitleRes.
     */
    private fun getLimitedAccessButtonRes(service: String): Int {
        return if ("nytimes" == service) {
            R.string.subscription_prompt_title_kaywa
        } else if ("ft" == service) {
            R.string.subscription_nyt_subscribe_button_financial_times
        } else 0
    }

    /**
     * For "ft", disabledInList chooses between the general limited-access message and the
     * account-disabled message. "nytimes" always gets the limited-access message.
     */
    private fun getLimitedAccessDisabledRes(service: String, disabledInList: Boolean): Int {
        return if ("nytimes" == service) {
            R.string.subscription_limited_access_message
        } else if ("ft" == service) {
            if (disabledInList) R.string.subscription_limited_access_message else R.string.subscription_account_disabled_message
        } else 0
    }

    /**
     * Displays a dialog asking the user to confirm making their profile private or public.
     */
    fun showPrivacyChangeDialog(
            context: Context,
            isMakePrivate: Boolean,
            onUpdateBegin: () -> Unit,
            onUpdateEnd: () -> Unit,
            onUpdateCancel: () -> Unit
    ) {
        // Nothing is shown when the requested state already matches the profile, and none of the
        // three callbacks run in that case.
        val isCurrentlyPrivate = FlipboardManager.instance.currentUser.privateProfile
        if (isCurrentlyPrivate == isMakePrivate) return //No change required

        //Define dialog properties based on whether the profile is being made private or public.
        val builder = MaterialAlertDialogBuilder(context)

        builder.setTitleFromRes(if (isMakePrivate) R.string.make_profile_private_title else R.string.make_profile_public_title)
        builder.setMessage(if (isMakePrivate) R.string.make_profile_private_description else R.string.make_profile_public_description)
        // The positive button runs onUpdateBegin, then sends the privacy change. onUpdateEnd runs
        // from doFinally whether the request succeeds or fails, while onUpdateCancel also runs on
        // failure.
        builder.setPositiveButton(
                if (isMakePrivate) R.string.make_private else R.string.ok_button,
                { _, _ ->
                    onUpdateBegin()
                    FlipboardManager.instance
                            .flapClient.service.updateProfilePrivacy(isMakePrivate)
                            .subscribeOnIo().observeOnMainThread()
                            .doOnNext { result: UserInfo ->
                                if (result.success) {
                                    FlipboardManager.instance.currentUser.apply {
                                        privateProfile = result.privateProfile
                                        fetchMagazines()
                                    }
                                } else {
                                    // A reply with success false is turned into an error, so it
                                    // reaches doOnError and is handled the same way as a network
                                    // failure.
                                    throw IOException("Error occurred during updateAccountProfile")
                                }
                            }
                            .doOnError {
                                onUpdateCancel()
                                // The toast is shown only when context is a FlipboardActivity.
                                // Other contexts fail silently apart from onUpdateCancel.
                                if (context is FlipboardActivity) context.toaster?.showMessage(context.getString(R.string.oops))
                            }
                            .doFinally { onUpdateEnd() }
                            .subscribe(EditionChangedEvent())
                }
        )
        // Declining with the button and cancelling with back or an outside tap both report
        // onUpdateCancel, so callers can undo any optimistic UI change the same way.
        builder.setNegativeButton(R.string.cancel_button) { _, _ -> onUpdateCancel() }
        builder.setOnCancelListener { onUpdateCancel() }
        builder.show()
    }
}
