/*
 * Keeps onboarding and deep-link state in companion fields shared across the process, so every
 * caller reads and writes the same values. When the companion is first initialised, it starts
 * loading the first-launch config in the background. Picked topics live in memory and are read
 * back from preferences when none are set. finishOnboarding saves them, adds them as sections and
 * favourites, records the first launch and restarts at the launch screen. User-id changes are
 * pushed to subscribers of Events.userChanges.
 */
package userstate

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.ads2.SignInHelper
import events.EditionChangedEvent
import flipboard.activities.LaunchActivity
import flipboard.io.FavoritesManager
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.FlipboardApi
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.AsyncSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the new user's onboarding state and the deep link that brought them in; an instance is the event of a new account's login.
 */
class UserStateHolder {

    /**
     * The internal constructor keeps it from being made outside this module; events() returns the
     * shared instance, which exposes the user-id stream read-only.
     */
    class Events internal constructor() {
        fun userChanges(): Observable<String> = userChangesSubject.hide()
    }

    companion object {
        private const val PREFS_FILE = "flipboard_settings"
        private const val TOPICS_KEY = "onboarding_selected_topics"
        private const val PENDING_FIRST_LAUNCH_KEY = "onboarding_pending_first_launch"

        private val gson = Gson()
        /**
         * Serialized, so onNext may be called from several threads. As a PublishSubject it gives
         * subscribers only the ids set after they subscribe.
         */
        private val userChangesSubject: Subject<String> = PublishSubject.create<String>().toSerialized()
        private val events = Events()

        private var linkMethod: String? = null
        private var linkSectionId: String? = null
        private var linkReferUrl: String? = null
        private var linkUrl: String? = null
        private var linkNavFrom: String? = null
        private var linkReferralSource: String? = null
        private var currentUserId: String? = null
        private var currentUserName: String? = null
        private var selectedTopics: List<TopicInfo>? = null

        /**
         * An AsyncSubject emits only its last value, and only once it completes.
         */
        val subject: Subject<LengthenURLResponse> = AsyncSubject.create()

        /**
         * hide() lets callers subscribe without being able to push values.
         */
        val lengthenedSubject: Observable<LengthenURLResponse>
            get() = subject.hide()

        @JvmField
        val linkService: FlipboardApi = FlipboardManager.getInstance().flapClient.getClient()

        @JvmField
        val firstLaunchConfig = AtomicReference<ConfigFirstLaunch?>()

        init {
            // Runs on the io scheduler. A failed request or a missing body is ignored and leaves
            // firstLaunchConfig null, so getConfigFirstLaunch returns null until a load succeeds.
            linkService.getStaticFileWithHeaders("firstLaunch.json", null, null, Locale.getDefault().language, Locale.getDefault().toString(), emptyMap())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    response.body()?.use { body ->
                        firstLaunchConfig.set(gson.fromJson(body.charStream(), ConfigFirstLaunch::class.java))
                    }
                }, { })
        }

        val isPendingFirstLaunch: Boolean
            get() = GlobalPrefs.globalSharedPrefs.getBoolean(PENDING_FIRST_LAUNCH_KEY, false)

        fun getMethod(): String? = linkMethod

        fun setMethod(method: String?) {
            linkMethod = method
        }

        fun getSectionId(): String? = linkSectionId

        fun setSectionId(sectionId: String?) {
            linkSectionId = sectionId
        }

        fun getReferUrl(): String? = linkReferUrl

        fun setReferUrl(referUrl: String?) {
            linkReferUrl = referUrl
        }

        fun getUrl(): String? = linkUrl

        fun setUrl(url: String?) {
            linkUrl = url
        }

        fun setNavFrom(navFrom: String?) {
            linkNavFrom = navFrom
        }

        fun setReferralSource(referralSource: String?) {
            linkReferralSource = referralSource
        }

        fun setUserId(userId: String) {
            // An unchanged id is not emitted again, so subscribers hear only real changes.
            if (userId != currentUserId) {
                currentUserId = userId
                userChangesSubject.onNext(userId)
            }
        }

        fun setUserName(userName: String) {
            currentUserName = userName
        }

        fun events(): Events = events

        fun getConfigFirstLaunch(): ConfigFirstLaunch? = firstLaunchConfig.get()

        @JvmStatic
        fun recordScreen(activity: Activity, screenName: String) {
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null)
        }

        /**
         * Topics set in memory win; otherwise the JSON list stored under TOPICS_KEY is parsed;
         * with neither, the list is empty. Once topics are set, the stored ones are no longer
         * read.
         */
        fun getTopics(): List<TopicInfo> {
            return selectedTopics ?: GlobalPrefs.globalSharedPrefs.getString(TOPICS_KEY, null)
                ?.let { gson.fromJson<List<TopicInfo>>(it, object : TypeToken<List<TopicInfo>>() {}.type) }
                ?: emptyList()
        }

        fun setTopics(topics: List<TopicInfo>) {
            selectedTopics = topics
        }

        fun setSelectedTopics(topics: List<TopicInfo>) {
            selectedTopics = topics
        }

        fun save(context: Context) {
            // Writes the list from getTopics as JSON; apply commits it in the background.
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString(TOPICS_KEY, gson.toJson(getTopics()))
                .apply()
        }

        /**
         * True for any uid other than "0".
         */
        fun isSignedIn(): Boolean = FlipboardManager.getInstance().user.uid != "0"

        fun navigate(activity: Activity, navFrom: String) {
            val intent = LaunchActivity.createIntent(activity, navFrom)
            // Clears the back stack, so the launch screen starts a fresh task and back cannot
            // return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        }

        fun onFirstLaunch() {
            GlobalPrefs.globalSharedPrefs.edit().putBoolean(PENDING_FIRST_LAUNCH_KEY, true).apply()
        }

        fun clearPendingFirstLaunch(activity: Activity, navFrom: String?) {
            GlobalPrefs.globalSharedPrefs.edit().putBoolean(PENDING_FIRST_LAUNCH_KEY, false).apply()
            // Records this first launch as one with login before leaving.
            saveFirstLaunch(true, navFrom)
            navigate(activity, navFrom ?: "firstlaunch")
        }

        fun saveFirstLaunch(withLogin: Boolean, navFrom: String?) {
            // A method set earlier, for instance through setMethod from a deep link, is kept; only
            // a missing one is filled in from withLogin.
            if (linkMethod == null) {
                linkMethod = if (withLogin) UsageEvent.MethodEventData.existing_user.name else UsageEvent.MethodEventData.new_user.name
            }
            FlipboardManager.getInstance().popFirstLaunch()
            // The explicit navFrom wins, then the stored one, then "firstlaunch".
            SignInHelper.trackFirstLaunch(navFrom ?: linkNavFrom ?: "firstlaunch")
        }

        fun finishOnboarding(activity: Activity) {
            // Saving comes first, so the topics are stored before they are turned into sections.
            save(activity)
            // the picked topics are followed, and become the sections of the user's home carousel
            getTopics().forEach { FlipboardManager.getInstance().user.addSection(Section(it)) }
            // The same topics are also added as favourites, with linkNavFrom or "firstlaunch" as
            // the source.
            FavoritesManager.addFavorites(getTopics().map { Section(it) }, linkNavFrom ?: "firstlaunch").subscribe(EditionChangedEvent())
            // false records a new user unless a method was already set.
            saveFirstLaunch(false, linkNavFrom)
            navigate(activity, linkNavFrom ?: "firstlaunch")
        }
    }
}
