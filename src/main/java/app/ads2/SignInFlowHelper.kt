/*
 * Gathers helpers for sign-in and first launch: a no-network alert, intent-driven dialogs, default
 * sections and usage-event logging. Warning dialogs go through one path. handleIntentDialogs, or a
 * dialog callback, calls maybeShowWarning. That sets inProgress and posts a CompatWarningAction,
 * which consults canWarnFor. canWarnFor stamps timestamps in the FlipboardManager prefs.
 * getUserMethod classifies the current user and supplies the method field of events logged here in
 * several cases.
 */
package app.ads2

import android.app.Activity
import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.res3.StringRes
import userstate.UserStateHolder

object SignInFlowHelper {

    /**
     * Shared with CompatWarningAction: it is true while a warning check is posted, and stays true
     * after the check ran on a resumed activity; only a run on a non-resumed activity resets it.
     */
    internal var inProgress = false

    /**
     * Returns true when it showed the alert, so callers can stop their flow; with a connection it
     * shows nothing and returns false.
     */
    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        if (!FlipboardManager.instance.syncManager.isConnected()) {
            val f = AlertDialogFragment()
            f.setTitle(StringRes.no_network_title)
            f.setMessage(StringRes.no_network_message)
            f.setPositiveButton(StringRes.ok_button)
            f.show(flipboardActivity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    // Allows a warning of the given kind at most once a week, and any warning at most once a day.
    internal fun canWarnFor(kind: String): Boolean {
        val now = System.currentTimeMillis()
        val weekMillis = 7 * 24 * 60 * 60 * 1000L
        val dayMillis = 24 * 60 * 60 * 1000L
        val lastUserWarnKey = "warned_$kind"
        val lastUserWarnTime = FlipboardManager.instance.prefs.getLong(lastUserWarnKey, 0)
        // A zero timestamp means never warned. Example: if compat was warned 3 days ago, it stays
        // blocked until day 7. If another kind was warned 2 hours ago, warned_last blocks every
        // kind for the rest of that day.
        if (lastUserWarnTime > 0 && now < lastUserWarnTime + weekMillis) {
            return false
        }
        val lastWarnTime = FlipboardManager.instance.prefs.getLong("warned_last", 0)
        if (lastWarnTime > 0 && now < lastWarnTime + dayMillis) {
            return false
        }
        // Both stamps are written before returning true, so passing the check uses up the
        // allowance whether or not a dialog follows.
        with(FlipboardManager.instance.prefs.edit()) {
            putLong("warned_last", now)
            putLong(lastUserWarnKey, now)
            apply()
        }
        return true
    }

    @JvmStatic
    fun handleIntentDialogs(flipboardActivity: FlipboardActivity) {
        // The dialog paths wait 300 ms after the button tap; with no dialog, the warning waits
        // 1500 ms.
        val showDialogDelay = 300L
        val intent = flipboardActivity.intent
        // Only the first matching case runs: the invite extra outranks the smartlink flag, and the
        // warning follows either dialog only after its button is tapped.
        when {
            intent.getBooleanExtra("extra_show_invite_dialog", false) -> {
                // Removing the extra before showing keeps a later call with this intent from
                // showing the invite again.
                intent.removeExtra("extra_show_invite_dialog")
                val alertFragment = AlertDialogFragment()
                alertFragment.setTitle(StringRes.invite_dialog_title)
                alertFragment.setMessage(StringRes.invite_dialog_message)
                alertFragment.setPositiveButton(StringRes.ok_button)
                // The dialog is not cancelable, so the positive button is the way out, and its
                // callback chains to the warning.
                alertFragment.setCancelable(false)
                alertFragment.setCallback(object : DialogCallback() {
                    override fun onDialogAction(dialog: DialogFragment) {
                        maybeShowWarning(flipboardActivity, showDialogDelay)
                    }
                })
                alertFragment.show(flipboardActivity.supportFragmentManager, "account_required")
            }
            FlipboardManager.instance.prefs.getBoolean("show_firstlaunch_smartlink_message", false) -> {
                // The flag is removed first, so the smartlink message shows only once.
                val editor = FlipboardManager.instance.prefs.edit()
                editor.remove("show_firstlaunch_smartlink_message")
                editor.apply()

                val alertFragment = AlertDialogFragment()
                alertFragment.setTitle(StringRes.smartlink_message_title)
                alertFragment.setMessage(StringRes.smartlink_message_text)
                alertFragment.setPositiveButton(StringRes.ok_button)
                alertFragment.setCancelable(false)
                alertFragment.setCallback(object : DialogCallback() {
                    override fun onDialogAction(dialog: DialogFragment) {
                        maybeShowWarning(flipboardActivity, showDialogDelay)
                    }
                })
                alertFragment.show(flipboardActivity.supportFragmentManager, "smartlink_message")
            }
            else -> maybeShowWarning(flipboardActivity, showDialogDelay * 5)
        }
    }

    fun addDefaultSections() {
        val configFirstLaunch = UserStateHolder.getConfigFirstLaunch()
        configFirstLaunch?.TopicPickerDefaultSections?.let { firstRunSections ->
            with(FlipboardManager.instance.currentUser!!) {
                // Only the last section gets true for the fourth argument. An empty list runs
                // nothing, and a missing config or list adds nothing.
                val lastIndex = firstRunSections.size - 1
                firstRunSections.forEachIndexed { i, firstRunSection ->
                    addSectionWithIndex(Section(firstRunSection, firstRunSection.title), -2, true, i == lastIndex, "firstlaunch", null, null)
                }
            }
        }
    }

    fun createFirstLaunchEvent(action: UsageEvent.EventAction): UsageEvent {
        return UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.method, getUserMethod())
            // nav_from stays firstlaunch until onboarding is done, then becomes home_carousel.
            val navFrom = if (!OnboardingStateStore.isOnboardingDone()) "firstlaunch" else "home_carousel"
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }
    }

    fun getUserMethod() = with(FlipboardManager.instance.currentUser!!) {
        // Order matters: a user with no uid counts as unknown even if hasNoFlipboardAccount would
        // also hold.
        when {
            !hasUid() -> UsageEvent.MethodEventData.unknown
            hasNoFlipboardAccount() -> UsageEvent.MethodEventData.anonymous_user
            else -> UsageEvent.MethodEventData.existing_user
        }
    }

    // Posts the compatibility warning check unless one is already pending.
    internal fun maybeShowWarning(activity: FlipboardActivity, delay: Long) {
        if (!inProgress) {
            inProgress = true
            FlipboardManager.instance.postFunctionDelayed(delay, CompatWarningAction(activity))
        }
    }

    fun logEnterEvent(isPartner: Boolean, page: String, navFrom: String, usageCategory: UsageEvent.EventCategory) {
        // For partner flows, nav_from is fixed to continue and method to unknown; the same rule
        // recurs in the exit and tap events.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, usageCategory).apply {
            set(UsageEvent.CommonEventData.nav_from, if (isPartner) "continue" else navFrom)
            set(UsageEvent.CommonEventData.method, if (isPartner) UsageEvent.MethodEventData.unknown else getUserMethod())
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
            set(UsageEvent.CommonEventData.url, page)
        }
        event.submit(true)
    }

    fun logExitEvent(isPartner: Boolean, usageCategory: UsageEvent.EventCategory, page: String, navFrom: String,
                     signInMethod: SignInHelper.SignInMethod?, isFlipboard: Boolean, credentials: SignInHelper.Credentials2?,
                     result: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, usageCategory).apply {
            set(UsageEvent.CommonEventData.nav_from, if (isPartner) "continue" else navFrom)
            set(UsageEvent.CommonEventData.method, if (result == Activity.RESULT_CANCELED) {
                if (isPartner) UsageEvent.MethodEventData.unknown else getUserMethod()
            } else {
                if (isFlipboard) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
            })
            set(UsageEvent.CommonEventData.target_id, signInMethod)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
            set(UsageEvent.CommonEventData.success, result)
            // The smartlock fields are added only for result 1 with credentials whose
            // fromSmartLock is set. item_type tells a saved credential from a sign-in hint.
            if (result == 1 && credentials != null && credentials.fromSmartLock) {
                set(UsageEvent.CommonEventData.partner_id, "smartlock")
                set(UsageEvent.CommonEventData.item_type, if (credentials.isSavedCredential)
                    "saved_credential" else "sign_in_hint")
            }
            set(UsageEvent.CommonEventData.url, page)
            // On result 1 for Flipboard, the stored section id, url and refer url override the
            // event fields, with url replacing page. All four stored values are then cleared, so
            // they reach only this one event.
            if (result == 1 && isFlipboard) {
                UserStateHolder.getSectionId()?.let { section_id ->
                    set(UsageEvent.CommonEventData.section_id, section_id)
                }
                UserStateHolder.getUrl()?.let { url ->
                    set(UsageEvent.CommonEventData.url, url)
                }
                UserStateHolder.getReferUrl()?.let { refer_url ->
                    set(UsageEvent.CommonEventData.refer_url, refer_url)
                }
                UserStateHolder.setSectionId(null)
                UserStateHolder.setReferralSource(null)
                UserStateHolder.setUrl(null)
                UserStateHolder.setReferUrl(null)
            }
        }
        event.submit()
        // The Adjust event fires only for non-Flipboard sign-ins with result 1, after the usage
        // event is submitted.
        if (!isFlipboard && result == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Logs a tap on a sign-in method, using the same partner rule as the enter event.
     */
    fun logTapEvent(isPartner: Boolean, usageCategory: UsageEvent.EventCategory, navFrom: String, signInMethod: SignInHelper.SignInMethod) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, usageCategory).apply {
            set(UsageEvent.CommonEventData.nav_from, if (isPartner) "continue" else navFrom)
            set(UsageEvent.CommonEventData.method, if (isPartner) UsageEvent.MethodEventData.unknown else getUserMethod())
            set(UsageEvent.CommonEventData.target_id, signInMethod)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        }
        event.submit()
    }
}
