/*
 * Runs email/password, magic-link and third-party sign-in and sign-up requests against the flap
 * API and reports each outcome to a SignInListener through runOnMainOrPost. Requests are
 * subscribed on the IO scheduler. On success, experiments are stored and a user session is
 * installed or updated, and success is reported only after any needed server sync reaches a final
 * state. Failures go through notifyError, which logs a display_error usage event first.
 * setupAccount, signOut and trackFirstLaunch handle the first-launch bookkeeping, and
 * trackFirstLaunch clears each referral value in UserStateHolder once it has reported it.
 */
package app.ads2

import android.os.Bundle
import app.android.util.Observer
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.di.BranchProvider2
import app.hash.ExperimentsStore
import app.res3.StringRes
import dagger.hilt.android.EntryPointAccessors
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.io.FavoritesManager
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardManager.LoginResult
import flipboard.service.User2 as UserSession2
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import io.reactivex.rxjava3.core.Observable
import userstate.UserStateHolder

object SignInHelper {

    /**
     * Resolved through the Hilt entry point when SignInHelper is first touched, so
     * FlipboardManager.instance must already exist by then. It is used only by trackFirstLaunch to
     * choose the event category.
     */
    private val branch = EntryPointAccessors.fromApplication(FlipboardManager.instance.applicationContext2, BranchProvider2::class.java).getBranch()

    /**
     * The constant names double as analytics values: notifySuccess puts method.name into the
     * Firebase bundle, so renaming a constant changes the logged data.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * Both callbacks reach the listener through runOnMainOrPost, never directly from the IO thread
     * that handles the response.
     */
    interface SignInListener {
        fun onSignInSuccess(method: SignInMethod, isSignIn: Boolean, credentials: Credentials2?)
        fun onSignInFailure(message: String?, credentials: Credentials2?)
    }

    /**
     * Every Credentials2 built in this object passes false for isSavedCredential and sets
     * fromSmartLock from idToken != null, so smart-lock sign-ins from here are logged as
     * sign_in_hint.
     */
    class Credentials2(val email: String, val fullName: String?, val password: String, val idToken: String?, val fromSmartLock: Boolean, val isSavedCredential: Boolean)

    /**
     * Read fresh on every access. It is true when the current user has no Flipboard account or
     * when the pending-details pref is set, and a missing pref counts as false.
     */
    @JvmStatic
    val hasPendingAccount: Boolean
        get() = FlipboardManager.instance.currentUser.hasNoFlipboardAccount() ||
                FlipboardManager.instance.prefs.getBoolean("pref_pending_account_details", false)

    /**
     * Function form of the property, returning the same live value.
     */
    @JvmStatic
    fun hasPendingAccount(): Boolean = hasPendingAccount

    /**
     * The usage event is logged on the calling thread before the failure callback is posted. The
     * errorCode becomes the event's type and may be null.
     */
    private fun notifyError(listener: SignInListener, method: SignInMethod, message: String?, errorCode: String?, isSignIn: Boolean, credentials: Credentials2? = null) {
        trackDisplayError(errorCode, method, isSignIn)
        FlipboardManager.instance.runOnMainOrPost {
            listener.onSignInFailure(message, credentials)
        }
    }

    private fun notifySuccess(listener: SignInListener, method: SignInMethod, isSignIn: Boolean, credentials: Credentials2?) {
        val event = if (isSignIn) "logged_in" else "created_account"
        val bundle = Bundle()
        bundle.putString("method", method.name)
        // The smart-lock detail is added only for credentials marked fromSmartLock. Magic-link and
        // service sign-ins pass null credentials, so their events carry only the method.
        if (credentials != null && credentials.fromSmartLock) {
            bundle.putString("smart_lock_usage_type", if (credentials.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent(event, bundle)
        FlipboardManager.instance.runOnMainOrPost {
            listener.onSignInSuccess(method, isSignIn, credentials)
        }
    }

    /**
     * The callback receives null on success or a localized error message on failure.
     * observeOnMainThread delivers both cases on the main thread.
     */
    fun requestMagicLink(email: String, onRequestFinish: (String?) -> Unit) {
        FlipboardManager.instance
                .flapClient
                .api
                .requestMagicLink(email)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { result ->
                    if (result.success) {
                        onRequestFinish.invoke(null)
                    } else {
                        val error = when (result.errorcode) {
                            1102, 1107 -> FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_generic)
                            else -> FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_generic)
                        }
                        onRequestFinish.invoke(error)
                    }
                }
                .doOnError { err ->
                    val error = if (!FlipboardManager.instance.syncManager.isConnected()) {
                        // Connectivity at the moment of failure picks the text: the offline
                        // message when syncManager reports no connection, the generic message
                        // otherwise.
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_offline)
                    } else {
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_generic)
                    }
                    onRequestFinish.invoke(error)
                }
                .subscribe(EditionChangedEvent())
    }

    /**
     * The nav_from value is "signin" when isSignIn is true and "signup" otherwise, and target_id
     * carries the SignInMethod constant.
     */
    fun trackDisplayError(type: String?, signInMethod: SignInMethod, isSignIn: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.target_id, signInMethod)
                .set(UsageEvent.CommonEventData.nav_from, if (isSignIn) "signin" else "signup")
                .submit()
    }

    /** Finishes setting up the user after a login: a new account gets the default sections, and a pending first launch is completed. */
    @JvmStatic
    fun setupAccount(loggedIntoExisting: Boolean, navFrom: String) {
        if (!loggedIntoExisting) {
            SignInFlowHelper.addDefaultSections()
        }
        // The activation event is sent only while a first launch is outstanding. trackFirstLaunch
        // then reports and clears the UserStateHolder referral values.
        if (FlipboardManager.instance.firstLaunchPending) {
            FlipboardManager.instance.markFirstLaunchDone()
            trackFirstLaunch(navFrom)
        }
    }

    /**
     * Without keepSession, Boxer builds call trackFirstLaunch, which sets onboarding state 3
     * itself, while other builds set that state directly. Both paths end in the same state and add
     * the default sections.
     */
    fun signOut(keepSession: Boolean, navFrom: String) {
        if (!keepSession) {
            if (FlipboardManager.instance.isBoxer) {
                trackFirstLaunch(navFrom)
            } else {
                OnboardingStateStore.setOnboardingState(3)
            }
            SignInFlowHelper.addDefaultSections()
        }
        FlipboardManager.instance.markFirstLaunchDone()
        // The flag is cleared explicitly as well as through markFirstLaunchDone, so setupAccount
        // skips its first-launch branch until the flag is set again.
        FlipboardManager.instance.firstLaunchPending = false
        FlipboardManager.instance
                .prefs
                .edit()
                .remove("key_playstore_flipit_redirect")
                .apply()
    }

    /**
     * A keepSignedIn of false is sent as null, so only true ever reaches the API. There is no
     * observeOnMainThread here: handleLoginResult runs on the IO thread, and the listener reaches
     * the main thread through notify*. Stream errors report with a null error code.
     */
    fun signInWithCredentials(userCredential: Credentials2, keepSignedIn: Boolean, resultListener: SignInListener) {
        FlipboardManager.instance
                .flapClient
                .api
                .loginWithCredentials(userCredential.email, userCredential.password, if (keepSignedIn) true else null)
                .subscribeOnIo()
                .doOnNext { res -> handleLoginResult(res, userCredential, resultListener) }
                .doOnError { err ->
                    val error = if (!FlipboardManager.instance.syncManager.isConnected()) {
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_offline)
                    } else {
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_generic)
                    }
                    notifyError(resultListener, SignInMethod.flipboard, error, null, true)
                }
                .subscribe(EditionChangedEvent())
    }

    /**
     * Failure message choice, for example: errorcode 1107 with loginDetails.error 3111 shows the
     * server's errormessage; 1107 with any other detail shows sign_in_error; 500 shows
     * sign_in_error_generic. The errorcode, as a string, becomes the usage event type.
     */
    private fun handleLoginResult(res: UserInfo, credentials: Credentials2?, listener: SignInListener) {
        if (!res.success) {
            val loginError = res.loginDetails
            val error = when {
                res.errorcode == 1102 || res.errorcode == 1107 -> {
                    if (loginError != null && loginError.error == 3111) {
                        res.errormessage
                    } else {
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error)
                    }
                }
                else -> FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_generic)
            }
            // The credentials are handed back only for login errors
            notifyError(listener, SignInMethod.flipboard, error, res.errorcode.toString(), true,
                    if (res.errorcode == 1102 || res.errorcode == 1107) credentials else null)
        } else {
            // Experiments are stored before the session is rebuilt. Success is reported only from
            // onSyncComplete, after the server sync started below.
            ExperimentsStore.setExperiments(res.experiments)
            // The nested userInfo is used when present; otherwise the response itself supplies
            // userid, services and magazines.
            val userInfo = res.userInfo ?: res
            val account = FlipboardManager.instance
            val accountUser = UserSession2(userInfo.userid).apply {
                applyServices(userInfo.myServices)
                magazines = userInfo.magazines
            }
            account.setUser(accountUser)
            // The magazine and favorites fetches are started here but not awaited; success depends
            // only on the sync callback.
            FlipboardManager.instance
                    .currentUser
                    .fetchMagazines()
            FavoritesManager.fetchFavorites().subscribe(EditionChangedEvent())
            FlipboardManager.instance
                    .currentUser
                    .syncFromServer(object : Observer<UserSession2, UserSession2.SyncState, Any> {
                        override fun update(observable: UserSession2, msg: UserSession2.SyncState, arg: Any?) =
                            onSyncComplete(listener, credentials, observable, msg, arg)
                    })
        }
    }

    /**
     * Intermediate sync states are ignored. A failed sync still marks the first launch done and
     * reports success, always as a sign-in with the flipboard method.
     */
    private fun onSyncComplete(listener: SignInListener, credentials: Credentials2?, user: UserSession2, syncStatus: UserSession2.SyncState, info: Any?) {
        if (syncStatus == UserSession2.SyncState.SYNC_FAILED || syncStatus == UserSession2.SyncState.SYNC_SUCCEEDED) {
            FlipboardManager.instance.markFirstLaunchDone()
            notifySuccess(listener, SignInMethod.flipboard, true, credentials)
        }
    }

    /**
     * Maps service identifiers to methods, with "googleplus" becoming google. Any other string,
     * including "google" or "flipboard", throws IllegalArgumentException to the caller
     * synchronously.
     */
    fun parseServiceIdentifier(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "twitter" -> SignInMethod.twitter
            "facebook" -> SignInMethod.facebook
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Shares handleLoginResult with the password path but passes null credentials, so failures
     * never hand credentials back and success events carry no smart-lock detail.
     */
    fun signInWithMagicLink(email: String, token: String, resultListener: SignInListener) {
        FlipboardManager.instance
                .flapClient
                .api
                .loginWithMagicLink(email, token)
                .subscribeOnIo()
                .doOnNext { res -> handleLoginResult(res, null, resultListener) }
                .doOnError { err ->
                    val error = if (!FlipboardManager.instance.syncManager.isConnected()) {
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_offline)
                    } else {
                        FlipboardManager.instance.appContext.getString(StringRes.sign_in_error_generic)
                    }
                    notifyError(resultListener, SignInMethod.flipboard, error, null, true)
                }
                .subscribe(EditionChangedEvent())
    }

    // Uploads any pending user state before the given request runs
    private fun withStateSync(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        // This only acts in Boxer mode, where the user is always paused first. Any pending state
        // is uploaded before the request observable is subscribed through flatMap. Upload errors
        // are recorded and then replaced by Unit, so the sign-in request still runs.
        val manager = FlipboardManager.instance
        if (manager.isBoxer) {
            val user = manager.currentUser
            user.applyStateChange { user.paused = true; true }
            val pendingState = user.pendingState
            if (pendingState != null) {
                // The pending state is cleared before the upload and restored in doOnError, so a
                // failed upload leaves it pending for a later attempt.
                user.pendingState = null
                return user.putStateToServer(pendingState)
                        .doOnError { err ->
                            user.pendingState = pendingState
                            CrashReporter.recordException(RuntimeException("Error upsyncing state before creating an account", err))
                        }
                        .map { Unit }
                        .onErrorReturnItem(Unit)
                        .flatMap { createObservable }
            }
        }
        // Non-Boxer builds, or Boxer builds with no pending state, get the request back unchanged.
        return createObservable
    }

    /**
     * A non-null idToken marks the credentials as fromSmartLock; isSavedCredential stays false.
     */
    fun signInWithPassword(usernameOrEmail: String, password: String, idToken: String?, keepSignedIn: Boolean, resultListener: SignInListener) {
        val credentials = Credentials2(usernameOrEmail, null, password, idToken, idToken != null, false)
        signInWithCredentials(credentials, keepSignedIn, resultListener)
    }

    /**
     * The "from" value is "briefing_plus" in Boxer builds and "flipboard" otherwise. All failures
     * report with a null error code and isSignIn false.
     */
    fun signUpWithPassword(usernameOrEmail: String, password: String, fullName: String?, smartLockIdToken: String?, resultListener: SignInListener) {
        val from = if (FlipboardManager.instance.isBoxer) "briefing_plus" else "flipboard"

        withStateSync(FlipboardManager.instance
                .flapClient
                .api
                .connectAccount(usernameOrEmail, fullName, password, null, from, smartLockIdToken)
                .subscribeOnIo()
                .doOnNext { res ->
                    if (res == null) {
                        notifyError(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                    } else if (!res.success) {
                        notifyError(resultListener, SignInMethod.flipboard, res.errormessage, null, false)
                    } else {
                        ExperimentsStore.setExperiments(res.experiments)
                        val userInfo = res.userInfo ?: res
                        val loginUserId = userInfo.userid
                        // When the returned user id differs from the current session, a new
                        // session is created and success waits for its sync. Otherwise the current
                        // session is updated in place and success is reported immediately.
                        if (loginUserId != FlipboardManager.instance.currentUser.uid) {
                            val manager = FlipboardManager.instance
                            manager.setUser(UserSession2(loginUserId)
                                    .apply {
                                        // The sync starts inside apply, before setUser receives
                                        // the session. On completion the callback updates
                                        // FlipboardManager's currentUser rather than the captured
                                        // session.
                                        syncFromServer(object : Observer<UserSession2, UserSession2.SyncState, Any> {
                                            override fun update(observable: UserSession2, msg: UserSession2.SyncState, arg: Any?) {
                                                if (msg == UserSession2.SyncState.SYNC_FAILED || msg == UserSession2.SyncState.SYNC_SUCCEEDED) {
                                                    val currentUser = FlipboardManager.instance.currentUser
                                                    currentUser.applyServices(userInfo.myServices)
                                                    currentUser.magazines = userInfo.magazines
                                                    val credentials = Credentials2(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false)
                                                    // Here the listener's isSignIn flag comes from
                                                    // res.hasToc, so a sign-up response with hasToc true
                                                    // is logged as logged_in rather than
                                                    // created_account.
                                                    notifySuccess(resultListener, SignInMethod.flipboard, res.hasToc, credentials)
                                                }
                                            }
                                        })
                                    })
                        } else {
                            FlipboardManager.instance
                                    .currentUser
                                    .apply {
                                        applyServices(userInfo.myServices)
                                        magazines = userInfo.magazines
                                    }
                            val credentials = Credentials2(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false)
                            notifySuccess(resultListener, SignInMethod.flipboard, res.hasToc, credentials)
                        }
                    }
                }
                .doOnError {
                    // Stream errors report with both the message and the code set to null.
                    notifyError(resultListener, SignInMethod.flipboard, null, null, false)
                })
                .subscribe(EditionChangedEvent())
    }

    /**
     * An unsupported identifier throws before any callback. A blank token, such as "  ", fails at
     * once with the empty_token code and makes no network call.
     */
    fun signInWithService(serviceIdentifier: String, token: String, screenName: String?, name: String?, isSignUp: Boolean, resultListener: SignInListener) {
        val serviceName = parseServiceIdentifier(serviceIdentifier)
        if (token.isBlank()) {
            notifyError(resultListener, serviceName, null, UsageEvent.EventDataType.empty_token.name, isSignUp)
            return
        }

        // Both calls go through flapClient.client rather than the api used by the other paths.
        val call = if (isSignUp) {
            FlipboardManager.instance.flapClient.client.signUpWithService(serviceIdentifier, token, screenName, name)
        } else {
            FlipboardManager.instance.flapClient.client.loginWithService(serviceIdentifier, token, screenName, name)
        }

        withStateSync(call)
                .subscribeOnIo()
                .doOnNext { res ->
                    if (res == null) {
                        notifyError(resultListener, serviceName, "Unexpected null response from flap", "empty_flap_response", isSignUp)
                    } else if (!res.success) {
                        notifyError(resultListener, serviceName, res.errormessage, res.errorcode.toString(), isSignUp)
                    } else {
                        ExperimentsStore.setExperiments(res.experiments)
                        // The observer ignores the LoginResult value, so success is reported
                        // whatever result onUserLogin delivers, always with null credentials. For
                        // sign-ups, the first launch is marked done before the success callback.
                        FlipboardManager.instance.onUserLogin(res, object : Observer<FlipboardManager, LoginResult, Any?> {
                            override fun update(observable: FlipboardManager, msg: LoginResult, arg: Any?) {
                                if (isSignUp) {
                                    FlipboardManager.instance.markFirstLaunchDone()
                                }
                                notifySuccess(resultListener, serviceName, res.hasToc, null)
                            }
                        })
                    }
                }
                .doOnError {
                    // The throwable's message is used both as the shown error and as the usage
                    // event type.
                    notifyError(resultListener, serviceName, it.message, it.message, isSignUp)
                }
                .subscribe(EditionChangedEvent())
    }

    /**
     * Uses the branch_firstlaunch category when Branch is initialized and firstlaunch otherwise.
     * Each non-null UserStateHolder value is attached and then reset to null, so it is reported
     * only once.
     */
    @JvmStatic
    fun trackFirstLaunch(navFrom: String) {
        val firstlaunch = if (branch.isInitialized) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
        UsageEvent.create(UsageEvent.EventAction.activated, firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .apply {
                    val method = UserStateHolder.getMethod()
                    if (method != null) {
                        set(UsageEvent.CommonEventData.method, method)
                        UserStateHolder.setMethod(null)
                    }
                    val sectionId = UserStateHolder.getSectionId()
                    if (sectionId != null) {
                        set(UsageEvent.CommonEventData.section_id, sectionId)
                        UserStateHolder.setSectionId(null)
                    }
                    val referUrl = UserStateHolder.getReferUrl()
                    if (referUrl != null) {
                        set(UsageEvent.CommonEventData.refer_url, referUrl)
                        UserStateHolder.setReferUrl(null)
                    }
                    val url = UserStateHolder.getUrl()
                    if (url != null) {
                        set(UsageEvent.CommonEventData.url, url)
                        UserStateHolder.setUrl(null)
                    }
                    set(UsageEvent.CommonEventData.tracker_token, AdjustTracker.token)
                    set(UsageEvent.CommonEventData.ad_campaign, AdjustTracker.adCampaign)
                    set(UsageEvent.CommonEventData.ad_group, AdjustTracker.adGroup)
                }
                .submit()
        // Every call sets onboarding state 3, the same state that signOut sets directly outside
        // Boxer builds.
        OnboardingStateStore.setOnboardingState(3)
        val bundle = Bundle().apply {
            putString("source", navFrom)
        }
        // The Firebase "activated" event and the Adjust event are sent on every call, after the
        // usage event has been submitted.
        FlipboardManager.instance.firebaseAnalytics.logEvent("activated", bundle)
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }
}
