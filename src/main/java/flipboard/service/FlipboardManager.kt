/*
 * Holds the single service object the Application builds for the whole process. It owns the
 * network manager, the service client, the current user session, the registry of watched remote
 * files, fonts, the magazine database, and the handler that reaches the main thread, and it
 * exposes many alias accessors for them. Construction registers the instance in the companion's
 * current and starts a StartupTask; initialize() must then run to route activity start and stop
 * events, set the device and tracking ids, and subscribe to network and config changes. Foreground
 * and background transitions report usage events, resume the network or pause it later, and
 * refresh user data. The user getter lazily builds a session from the stored uid, and setUser
 * swaps sessions, saving or closing the old one and persisting ids.
 */
package flipboard.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.StatFs
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.collection.ArrayMap
import androidx.core.content.res.ResourcesCompat
import androidx.webkit.WebViewCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.usebutton.sdk.Button
import core.R
import settings.FeatureFlagsFragment
import events.AppEvents
import events.SignOutEvent
import features.DeviceFeatures
import features.FeatureStore
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.ScreenshotPool as FlipSettings
import flipboard.service.FlapClient as SectionLinks
import flipboard.gui.section.SectionPageTemplates
import flipboard.io.Online as ConnectedState
import flipboard.io.ConnectionManager as NetworkManager
import flipboard.io.FavoritesManager as SectionStore
import flipboard.io.getCache
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigSetting
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.SectionPageTemplate
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityIntents as LaunchIntents
import app.ads2.AdjustTracker as AnalyticsIds
import helpers.BackgroundTasks
import app.ads2.CrashReporter
import helpers.Defaults
import app.ads2.FirstLaunch
import app.ads2.FlipLog
import app.di.ShareActions as Services
import helpers.SessionCleaner
import app.ads2.HappyUserTracker as SessionState
import helpers.StartupTasks
import app.ads2.SwipeGestureTracker
import flipboard.widget.WidgetUpdater
import json.JsonUtil as JsonSerializer
import app.playback.MediaPlaybackController
import ui2.FcmRegistrar as PushManager
import events.Page as LifecycleProvider
import rx.ObserverAdapter
import app.android.util.BottomSheetUtil as AndroidUtil
import app.android.util.ForegroundTracker as AppStateHelper
import app.android.util.CommonUtils as JavaUtil
import app.android.util.Observer
import flipboard.service.AppSettings as ConfigManager
import flipboard.service.FeedUpdater as SectionFetcher
import flipboard.service.GlobalPrefs as SharedPrefs
import flipboard.service.AccountReader as DatabaseHandler
import app.android.util.subscribeOnIo
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.StringTokenizer
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import okhttp3.Interceptor

/**
 * Meant to exist once per process. handler and uiThread define what isUiThread and the post and
 * runOnUiThread helpers treat as the main thread. debugInterceptor, when not null, becomes the
 * only entry of the interceptor list passed to the network manager; when null that list is empty.
 */
class FlipboardManager(
    @get:JvmName("appContextValue") val appContext: Context,
    private val handler: Handler,
    private val uiThread: Thread,
    debugInterceptor: Interceptor?
) {
    /**
     * Captured at construction so that, if another FlipboardManager is built later, the error
     * recorded in init carries this instance's creation stack as a suppressed exception.
     */
    private val birthStack = RuntimeException("Here is where I was born")

    /** The application context; same as [appContext]. */
    val context: Context get() = appContext

    var udid: String? = null
        /**
         * Each non-null id assigned here is also registered through AnalyticsIds.addUniqueId
         * before it is stored; assigning null only clears the field.
         */
        private set(value) {
            if (value != null) {
                AnalyticsIds.addUniqueId(value)
            }
            field = value
        }
    /**
     * Tracking id. initialize loads it from uid-prefs, using a new random UUID when none is
     * stored; saveUserIds may replace it; resetToAnonymousUser sets it to null so that the next
     * saveUserIds draws a new one.
     */
    var tuuid: String? = null
        private set
    /**
     * Backing field of user. It stays null until the user getter or setUser fills it, and both of
     * those are synchronized on this manager.
     */
    private var sessionUser: UserSession2? = null

    /**
     * loadDynamicStrings writes this map from an IO thread, and dynamicString reads it from any
     * thread, so the field is volatile. While it is null, dynamicString returns each key
     * unchanged.
     */
    @Volatile
    private var dynamicStrings: Map<String, Any?>? = null
    private var savedState: Bundle? = null
    /**
     * elapsedRealtime at the last foreground; onAppBackground subtracts it to get the time spent
     * in the app.
     */
    private var appEnterTime: Long = 0L
    /**
     * elapsedRealtime of the last fetch made through fetchMagazinesIfNeeded. It starts at 0, so
     * the first check fetches as soon as device uptime exceeds the interval.
     */
    private var lastMagazineFetchTime: Long = 0L
    var stateFlag: Boolean = false
    /**
     * Set once Play services reports that it is missing or needs repair. After that,
     * onAppForeground stops asking for the advertising id for the rest of the process.
     */
    private var isGoogleAdvertisingIdNotAvailable: Boolean = false
    private var defaultItemCount: Int = 0
    var modeFlag: Boolean = false
    /**
     * Cache behind installedVersion. clearInstalledVersion resets it so that the next read goes
     * back to preferences.
     */
    private var installedVersionCache: String? = null
    private var traceStartup: Boolean = false
    /**
     * Last gesture tracker passed to setCurrentTouch. The isCurrentTouch* queries and isSwiping
     * read it and return false while it is null.
     */
    private var currentTouch: SwipeGestureTracker? = null
    /**
     * markActivityCurrent sets it. unregisterActivity clears it only when the stopped activity is
     * this same one, so a late stop from an older activity leaves a newer current activity in
     * place.
     */
    var currentActivity: Activity? = null
        private set
    /**
     * Pending navigation source, sent with the next enter usage event and then cleared.
     * setUsageNavFrom also copies any non-null value into exitMethod.
     */
    private var usageNavFrom: String? = null
    /**
     * Sent as the method of the next exit usage event and then set back to null.
     */
    private var exitMethod: String? = null
    /**
     * Sent as the url of the next enter usage event and then set back to null.
     */
    private var enterUrl: String? = null
    /**
     * Pixel width and height of the display. initialize captures them once, and the private
     * setters mean nothing else in this class updates them.
     */
    var screenWidth: Int = 0
        private set
    var screenHeight: Int = 0
        private set
    private var initialized: Boolean = false
    /**
     * True only after WebView.enableSlowWholeDocumentDraw() has succeeded in initialize.
     */
    var webViewSlowDrawEnabled: Boolean = false
        private set

    /** Muting sources is kept in the user's account, so it is offered only to a signed-in user. */
    val isMuteEnabled: Boolean get() = currentUser.isLoggedIn()
    /**
     * Set to true by the constructor. initialize sets it back to false when the screen layout size
     * is small or the heap limit is below 32 MB.
     */
    var isCapableDevice: Boolean = false
        private set

    /**
     * Runs before every property declared after it, because Kotlin initializes in declaration
     * order. A second construction is reported to CrashReporter with the first instance's birth
     * stack but does not throw, so current still switches to the newest instance.
     */
    init {
        val existing = current
        if (existing != null) {
            val e = IllegalStateException("Can't make more than one FlipboardManager. The right place to construct one is the Application object")
            e.addSuppressed(existing.birthStack)
            CrashReporter.recordException(e)
        }
        current = this
    }

    val firebaseAnalytics: FirebaseAnalytics by lazy {
        val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
        analytics
    }

    /**
     * Computed once on first read, for example "4.2.97/5268," followed by the client's user agent
     * suffix. Because the value is cached, a later change to that suffix is not reflected.
     */
    val versionDescription: String by lazy {
        versionName + "/" + versionCode + "," + flapClient.getUserAgentSuffix()
    }

    /**
     * Created on first use; initialize touches it early. Its log messages go to this class's
     * service logger at info level.
     */
    val networkManager: NetworkManager by lazy {
        NetworkManager(sharedPreferences, { message -> log.info("%s", message) }, emptyList(), listOfNotNull(debugInterceptor), appContext, 0L)
    }

    @get:JvmName("flapClientValue")
    val flapClient: FlipboardServiceClient by lazy { FlipboardServiceClient() }

    /**
     * Computed once at construction by matching the lowercased manufacturer and model strings in
     * the default locale. A true value forces isTablet to false.
     */
    val isSamsungF900: Boolean = Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("samsung") &&
        Build.MODEL.lowercase(Locale.getDefault()).contains("sm-f900")

    /**
     * Starts from isTabletConfig, which is the stored mode override or the is_tablet resource. It
     * is forced true on devices that report the TV feature and forced false on the device matched
     * by isSamsungF900. The value is computed once, so a later change to pref_app_mode_override
     * takes effect only in a new process.
     */
    @get:JvmName("isTabletValue")
    val isTablet: Boolean by lazy {
        var tabletMode = isTabletConfig()
        // If the feature query throws, the configured value is kept.
        try {
            // TV devices are laid out like tablets
            if (appContext.packageManager.hasSystemFeature("com.google.android.tv")) {
                tabletMode = true
            }
        } catch (e: Exception) {
        }
        !isSamsungF900 && tabletMode
    }

    /**
     * Diagonal in inches, computed once by computeScreenDiagonal. getScreenDensity and
     * screenDiagonalInches both return this same number.
     */
    val screenSizeInches: Float by lazy {
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        computeScreenDiagonal(displayMetrics)
    }

    /**
     * Converts pixels to 160-per-inch units using the physical xdpi and ydpi rather than the
     * density bucket; for example, 1080 px at 420 xdpi gives 1080 / 420 * 160 = 411. The resulting
     * template list is cached for the life of the process.
     */
    val sectionPageTemplates: List<SectionPageTemplate> by lazy {
        val displayMetrics = resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        var width = (widthPixels / displayMetrics.xdpi * 160f).toInt()
        val heightPixels = displayMetrics.heightPixels
        var height = (heightPixels / displayMetrics.ydpi * 160f).toInt()
        // After this swap, width is always the shorter side, so a start in landscape picks the
        // same templates as a start in portrait.
        if (widthPixels > heightPixels) {
            val swap = width
            width = height
            height = swap
        }
        SectionPageTemplates.getTemplatesForScreen(width, height)
    }

    /**
     * True when the package name contains boxer. isLimitedMode and isBriefingPlus return this
     * value, and signOutAndRestart skips its relaunch when it is true.
     */
    @get:JvmName("isBoxerValue")
    val isBoxer: Boolean by lazy {
        val packageName: String = appContext.packageName
        packageName.contains("boxer")
    }

    /**
     * Runs after the first init block and the properties above it, but before sectionLinks, log
     * and the other properties below it are assigned. traceStartup still holds its false default
     * at this point. StartupTask is started here, during construction.
     */
    init {
        if (traceStartup) {
            Debug.startMethodTracing("20sec")
        }
        isCapableDevice = true
        StartupTask().execute()
    }

    /**
     * Client used for commentary, mark-read requests, section URLs and service removal. It is
     * assigned during construction, after the StartupTask above has already been started.
     */
    val sectionLinks = SectionLinks(appContext)
    /**
     * Named logger for this service. The Log calls in this class use the plain tag when this is
     * the root logger, and the tag followed by the logger's name otherwise.
     */
    val log: FlipLog = FlipLog.create("service")
    private val bundleName = "Bundle"
    /**
     * Format string ending in Bundle; formatting it with store yields storeBundle.
     */
    private val bundleFormat = "%s$bundleName"

    val mediaPlaybackController: MediaPlaybackController by lazy { MediaPlaybackController(appContext) }

    /**
     * Read from the package name on every access. isInternalBuildInstalled differs: it asks the
     * package manager about launcher apps and caches the answer.
     */
    @get:JvmName("isInternalBuildValue")
    val isInternalBuild: Boolean
        get() = appContext.packageName.contains("flipboard.internal")

    /**
     * Lists every launcher activity and is true when any of them belongs to a package whose name
     * contains flipboard.internal, which includes this app when it is that build. A failed query
     * yields false, and the result is cached for the process.
     */
    val isInternalBuildInstalled: Boolean by lazy {
        var internal = false
        try {
            val intent = Intent("android.intent.action.MAIN", null)
            intent.addCategory("android.intent.category.LAUNCHER")
            val resolveInfos = appContext.packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA)
            val apps = resolveInfos.map { it.activityInfo.applicationInfo }
            internal = apps.filter { it.packageName.contains("flipboard.internal") }.any()
        } catch (e: Exception) {
        }
        internal
    }

    /**
     * Each font loads on first use. A missing resource falls back to a platform typeface (regular,
     * serif or bold according to the weight), so none of these properties is ever null.
     */
    val normal: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.normal) ?: Typeface.DEFAULT }
    val medium: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.medium) ?: Typeface.DEFAULT }
    val mediumCondensed: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.medium_condensed) ?: Typeface.DEFAULT }
    val light: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.light) ?: Typeface.DEFAULT }
    val bold: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.bold) ?: Typeface.DEFAULT_BOLD }
    val normalSerif: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.normal_serif) ?: Typeface.SERIF }
    val boldSerif: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.bold_serif) ?: Typeface.DEFAULT_BOLD }
    @get:JvmName("boldTypefaceValue")
    val boldTypeface: Typeface get() = bold
    val boldSerifTypeface: Typeface get() = boldSerif
    val black: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.black) ?: Typeface.DEFAULT_BOLD }
    val normalBold: Typeface by lazy { ResourcesCompat.getFont(appContext, R.font.normal_bold) ?: Typeface.DEFAULT_BOLD }

    val timer: Timer = Timer()

    val app: Context by lazy { appContext }

    /**
     * Remote files registered by name, kept in insertion order. Every access in this class locks
     * on the map itself, and loops iterate over a copy so that adding a file during a pass does
     * not disturb the iteration.
     */
    val watchFiles: MutableMap<String, WatchFile> = LinkedHashMap()

    /**
     * Opened on first database access with schema version 10 and the magazines table definition
     * given here.
     */
    private val sqLiteHelper: SQLiteOpenHelper by lazy {
        MagazineDatabaseHelper(10, "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)", app)
    }

    /**
     * Replaced as a whole each time trendingSearches.json arrives; a null parse result leaves an
     * empty list.
     */
    var trendingSearches: List<String> = emptyList()
    /**
     * Its breadcrumbs record fg and bg transitions, added by the activity event subscriber set up
     * in initialize.
     */
    val crashInfo = CrashInfo()

    /** Client for the Jira REST API used by the internal issue reporter. */
    val pushClient: flipboard.jira.JiraClient by lazy { flipboard.jira.JiraClient { networkManager.getHttpClient() } }
    var firstRunSections: MutableSet<FirstRunSection> = HashSet()
        private set

    val commentaryFetcher: ActivityFetcher by lazy { ActivityFetcher() }

    /**
     * A shared directory under filesDir, created on first read if it does not exist yet and cached
     * after that.
     */
    @get:JvmName("sharedDirValue")
    val sharedDir: File by lazy {
        val dir = File(app.applicationContext.filesDir, "shared")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    /**
     * Emits a plain object on each onLocaleChanged call. This happens after the watch files are
     * reloaded and before the user reloads.
     */
    val localeChanges = LifecycleProvider<Any>()

    /**
     * markRead sets this with compareAndSet(false, true) so that only one mark-read send starts at
     * a time. Nothing in this class sets it back to false.
     */
    var markReadInProgress = AtomicBoolean(false)
        private set
    /**
     * Items already flagged read locally, keyed by item id and waiting to be sent. It is a
     * concurrent map because markRead may be called from several threads. An item without an id is
     * flagged read but is never queued.
     */
    var pendingReadItems: MutableMap<String, FeedItem> = ConcurrentHashMap()
        private set

    val versionCode: Int
        get() = 5268

    /**
     * Returns the same number as versionCode. It is not the versionName.versionCode string that
     * checkVersionChange stores as the minor version.
     */
    val minorVersion: Int
        get() = versionCode

    val versionName: String
        get() = "4.2.97"

    private fun saveInstalledVersion(preferences: SharedPreferences) {
        // The app store is a build constant, so this only runs for other store builds
        if (!preferences.contains("installed_version") && "store" != "internal" && "store" != "store" && "store" != "play-beta") {
            val installedVersion = bundleFormat.format("store")
            preferences.edit().putString("installed_version", installedVersion).apply()
            clearInstalledVersion()
        }
    }

    /**
     * Called by initialize's subscriber on each ActivityStopped event. It schedules a network
     * pause after a configured delay in seconds, with separate settings for Wi-Fi and other links,
     * and then reports an exit usage event. The pause happens only if no activity is visible when
     * the timer fires, so a quick return keeps the network running.
     */
    private fun onAppBackground(navFrom: String) {
        val delay = if (networkManager.isWifi) ConfigManager.getSetting().PauseNetworkAfterBackgroundedDelayWifi
        else ConfigManager.getSetting().PauseNetworkAfterBackgroundedDelay
        Observable.timer(delay, TimeUnit.SECONDS).subscribe { pauseNetworkIfBackground() }
        BackgroundTasks.onAppBackground()
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "appBackground")
        }
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.app)
        // Only a span from 0 up to 12 hours (43200000 ms) is reported. If no foreground came
        // before this, appEnterTime is 0 and the span equals device uptime, which is dropped once
        // uptime passes 12 hours.
        val timeSpent = SystemClock.elapsedRealtime() - appEnterTime
        if (timeSpent < 43200000L && timeSpent >= 0L) {
            event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        } else {
            if (FlipLog.ROOT.isEnabled()) {
                Log.w(FlipLog.tag(), "time_spent on exit event is too high/low to be accurate")
            }
            CrashReporter.recordException(IllegalStateException("Invalid time spent on app exit"))
        }
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.method, exitMethod)
        exitMethod = null
        event.submit()
        SessionTracker.onBackground()
    }

    /**
     * Called on each ActivityStarted event. The network resumes at once. The enter usage event is
     * built on an IO thread because the advertising id lookup blocks. appEnterTime is set after
     * that work is scheduled, so the exit event for this visit measures from here.
     */
    private fun onAppForeground(navFrom: String) {
        networkManager.resume()
        runInBackground(Runnable {
            val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
            event.set(UsageEvent.CommonEventData.target_id, navFrom)
            // An IOException only leaves the ids off this one event. The two Play services errors
            // turn off the lookup for the rest of the process.
            if (!isGoogleAdvertisingIdNotAvailable) {
                try {
                    val advertisingIdInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                    event.set("ads_tracking_id", advertisingIdInfo.id)
                    event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    isGoogleAdvertisingIdNotAvailable = true
                } catch (e: GooglePlayServicesRepairableException) {
                    isGoogleAdvertisingIdNotAvailable = true
                }
            }
            // usageNavFrom is read on the IO thread, so a value set between scheduling and running
            // is the one that gets sent. It is cleared through setUsageNavFrom(null), which leaves
            // exitMethod unchanged.
            val navFromUsage = usageNavFrom
            if (navFromUsage != null) {
                event.set(UsageEvent.CommonEventData.nav_from, navFromUsage)
                setUsageNavFrom(null)
            }
            event.set(UsageEvent.CommonEventData.url, enterUrl)
            enterUrl = null
            event.submit()
        })
        appEnterTime = SystemClock.elapsedRealtime()
        SessionState.recordAppLaunch()
        user.refreshOnForeground()
        fetchMagazinesIfNeeded()
        SectionStore.fetchFavorites().subscribe(ObserverAdapter())
    }

    /**
     * Does nothing while the network manager is paused; otherwise every registered file checks for
     * updates under the map lock. initialize calls it every 5 minutes, starting after 1 minute,
     * and on each change into a connected state.
     */
    private fun refreshWatchFiles() {
        if (networkManager.isPaused()) {
            return
        }
        synchronized(watchFiles) {
            for ((_, watchFile) in watchFiles.toMap()) {
                watchFile.checkForUpdates()
            }
        }
    }

    /**
     * Applies Pythagoras to the sizes in inches. For example, 1080x2340 px at 420 dpi on both axes
     * gives 2.571 by 5.571 in, so the diagonal is about 6.14 in.
     */
    private fun computeScreenDiagonal(metrics: DisplayMetrics): Float {
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        return Math.sqrt((width * width + height * height).toDouble()).toFloat()
    }

    /**
     * MagazineFetchInterval is in seconds. With a value of 300, a fetch happens only when more
     * than 300000 ms have passed since the last fetch stamped here. Fetches started directly, as
     * in onUserLogin, do not update the stamp.
     */
    private fun fetchMagazinesIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        val interval = ConfigManager.getSetting().MagazineFetchInterval * 1000
        if (now - lastMagazineFetchTime > interval) {
            user.fetchMagazines()
            lastMagazineFetchTime = now
        }
    }

    /**
     * Collects the activity ids of items that allow commentary, plus the ids of their cross-posts
     * that allow it, and maps each id back to its item for CommentaryResultObserver. A null or
     * empty list sends nothing. If no item qualifies, the request still goes out with an empty id
     * list. A duplicate id appears twice in ids, while the map keeps the later item.
     */
    private fun requestCommentary(items: List<FeedItem>?, scoped: Boolean, scope: String?, observer: SectionLinks.CommentaryCallback?) {
        if (items != null && !items.isEmpty()) {
            val itemsById = HashMap<String, FeedItem>()
            val ids = ArrayList<String>()
            for (item in items) {
                if (item.canFetchCommentary) {
                    val itemActivityId = item.itemActivityId
                    if (itemActivityId != null) {
                        itemsById[itemActivityId] = item
                        ids.add(itemActivityId)
                    }
                    // An item with no cross-posts goes straight on to the next item. An item whose
                    // own id is null can still contribute its cross-posts.
                    val crossPosts = item.crossPosts ?: continue
                    for (crossPost in crossPosts) {
                        if (crossPost.canFetchCommentary) {
                            val crossPostId = crossPost.itemActivityId ?: continue
                            itemsById[crossPostId] = crossPost
                            ids.add(crossPostId)
                        }
                    }
                }
            }
            val resultObserver = CommentaryResultObserver(itemsById, this, observer, ids)
            // scoped selects the section request, which also passes scope; otherwise the plain
            // commentary request is used.
            if (scoped) {
                sectionLinks.fetchSectionCommentary(user, ids, scope, resultObserver)
            } else {
                sectionLinks.fetchCommentary(user, ids, resultObserver)
            }
        }
    }

    /**
     * Builds a one-line diagnostic such as size=normal,6.14,1080x2340,density=... from the size
     * bits of screenLayout (mask 0xf) and the density dpi. A bucket not listed here, such as 480,
     * is printed as its number.
     */
    private fun describeDisplay(metrics: DisplayMetrics): String {
        val diagonal = computeScreenDiagonal(metrics)
        val size = when (resources.configuration.screenLayout and 0xf) {
            1 -> "small"
            2 -> "normal"
            3 -> "large"
            4 -> "xlarge"
            else -> (resources.configuration.screenLayout and 0xf).toString()
        }
        val densityDpi = metrics.densityDpi
        val density = when (densityDpi) {
            120 -> "low"
            160 -> "medium"
            213 -> "tv"
            240 -> "high"
            320 -> "xhigh"
            else -> densityDpi.toString()
        }
        return "size=" + size + "," + diagonal + "," + metrics.widthPixels + "x" + metrics.heightPixels + ",density=" + density + "," +
            metrics.xdpi + "x" + metrics.ydpi + ",densityDpi=" + metrics.densityDpi + ",density=" +
            metrics.density + ",scaledDensity=" + metrics.scaledDensity
    }

    /**
     * Compares versionName with the stored lastLaunchedVersion, and versionName.versionCode (for
     * example 4.2.97.5268) with lastLaunchedMinorVersion. A build that changes only the code
     * triggers just the minor handler. A fresh install with nothing stored triggers both handlers.
     */
    private fun checkVersionChange() {
        val version = versionName
        if (version != SharedPrefs.getPrefs().getString("lastLaunchedVersion", null)) {
            onNewVersion(version)
        }
        val minorVersion = "$versionName.$versionCode"
        if (minorVersion != SharedPrefs.getPrefs().getString("lastLaunchedMinorVersion", null)) {
            onNewMinorVersion(minorVersion)
        }
    }

    /**
     * Resets update_alert_count to 0 for the new build and records the build as the last launched
     * minor version.
     */
    private fun onNewMinorVersion(minorVersion: String) {
        sharedPreferences.edit().putInt("update_alert_count", 0).putString("lastLaunchedMinorVersion", minorVersion).apply()
    }

    /**
     * Starts currentVersionLaunchCount at 1. It writes through sharedPreferences, which is the
     * same store that checkVersionChange reads through SharedPrefs.getPrefs(), so the next launch
     * sees the new version.
     */
    private fun onNewVersion(version: String) {
        sharedPreferences.edit().putString("lastLaunchedVersion", version).putInt("currentVersionLaunchCount", 1).apply()
        if (ConfigManager.getSetting().ReregisterFcmTokenOnNewAppVersion) {
            PushManager.registerCurrentUser()
        }
    }

    /**
     * Private preferences file named uid-prefs, which holds uid, udid and tuuid.
     */
    private fun uidPrefs(): SharedPreferences {
        val sharedPreferences: SharedPreferences = app.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE)
        return sharedPreferences
    }

    /**
     * Synchronized on this manager, so concurrent first accesses open the helper only once. If
     * opening for writing throws, a readable handle is tried instead, and an exception from that
     * second attempt goes to the caller.
     */
    @Synchronized
    private fun database(): SQLiteDatabase {
        val database: SQLiteDatabase = try {
            sqLiteHelper.writableDatabase
        } catch (e: Exception) {
            sqLiteHelper.readableDatabase
        }
        return database
    }

    /**
     * Returns unknown when the file cannot be opened or read. It also returns unknown when the
     * file is empty: readLine's null fails Kotlin's non-null check on assignment, and that
     * exception is swallowed as well.
     */
    private fun readFirstLine(fileName: String): String {
        var line = "unknown"
        try {
            val reader = FileReader(fileName)
            val br = BufferedReader(reader)
            line = br.readLine()
            try {
                br.close()
                reader.close()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
        return line
    }

    /**
     * Registers the receiver for a single action on the application context.
     */
    private fun registerReceiver(action: String, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction(action)
        app.registerReceiver(receiver, filter)
    }

    /**
     * Reloads every registered file; onLocaleChanged uses it so that content depending on the
     * locale is fetched again. Unlike refreshWatchFiles, it runs even while the network is paused.
     */
    private fun resetWatchFiles() {
        synchronized(watchFiles) {
            for ((_, watchFile) in watchFiles.toMap()) {
                watchFile.reload()
            }
        }
    }

    /**
     * Called by setUser after the new session is stored. It first decides whether the tracking id
     * must change, then writes uid, udid and tuuid to uid-prefs only when at least one of them
     * differs from the stored value.
     */
    private fun saveUserIds() {
        val preferences = uidPrefs()
        // A new tracking id is made when there is none or the user just became anonymous
        if (!(tuuid != null && ("0" != user.uid || "0" == preferences.getString("uid", null)))) {
            tuuid = UUID.randomUUID().toString()
            if (FlipLog.ROOT.isEnabled()) {
                Log.d(FlipLog.tag(), "generating a new TUUID: " + tuuid)
            }
        }
        val storedUid = preferences.getString("uid", null)
        val storedUdid = preferences.getString("udid", null)
        val storedTuuid = preferences.getString("tuuid", null)
        if (storedUid == null || storedUid != user.uid || storedUdid == null || storedUdid != udid || storedTuuid == null ||
            storedTuuid != tuuid
        ) {
            preferences.edit().putString("uid", user.uid).putString("udid", udid).putString("tuuid", tuuid).apply()
        }
        if (log.isEnabled()) {
            Log.d(
                if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(),
                "saved uid=" + preferences.getString("uid", null) + " udid=" + preferences.getString("udid", null) +
                    " tuuid=" + preferences.getString("tuuid", null)
            )
        }
    }

    /**
     * Adds a listener for dynamicStrings.json and starts a check. Every delivery, fresh or not, is
     * parsed on an IO thread and replaces the whole map. A null parse result clears the map, after
     * which dynamicString returns keys unchanged.
     */
    private fun loadDynamicStrings() {
        watchFile("dynamicStrings.json", object : WatchFile.WatchFileListener {
            override fun onData(name: String, data: ByteArray, isFresh: Boolean) {
                doInBackground { setDynamicStrings(JsonSerializer.fromJson<Map<String, Any?>>(data)) }
            }

            override fun onError(msg: String) {
                val serviceLog = log
                if (serviceLog.isEnabled()) {
                    Log.w(
                        if (serviceLog === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + serviceLog.getName(),
                        "fail loading dynamicStrings: $msg"
                    )
                }
            }
        })
    }

    /**
     * Unlike dynamic strings, this JSON is parsed on whichever thread delivers the data, and
     * trendingSearches is replaced there.
     */
    private fun loadTrendingSearches() {
        watchFile("trendingSearches.json", object : WatchFile.WatchFileListener {
            override fun onData(name: String, data: ByteArray, isFresh: Boolean) {
                val searches: List<String>? = JsonSerializer.fromJson<List<String>>(data)
                trendingSearches = searches ?: emptyList()
            }

            override fun onError(msg: String) {
                val serviceLog = log
                if (serviceLog.isEnabled()) {
                    Log.w(
                        if (serviceLog === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + serviceLog.getName(),
                        "fail loading trendingSearches: $msg"
                    )
                }
            }
        })
    }

    /**
     * Run by the timer that onAppBackground starts. It pauses the network only if no activity is
     * visible at that moment. It takes the same lock as setUser, the user getter and database().
     */
    @Synchronized
    private fun pauseNetworkIfBackground() {
        if (!AppStateHelper.isVisible) {
            if (log.isEnabled()) {
                Log.d(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "last")
            }
            networkManager.pause()
        }
    }

    /**
     * Passes the activity start to AppStateHelper, the same helper whose events initialize
     * subscribes to.
     */
    fun registerActivity(activity: Activity) {
        AppStateHelper.onActivityStarted(activity)
    }

    /**
     * The server logout is sent first, while user.uid is still the real one. Then first launch is
     * set pending again, the activity is finished and the quit broadcast goes out. Only after that
     * is the session replaced by the anonymous user and the cleanup run. SignOutEvent carries
     * false here and true in signOutAndRestart.
     */
    fun signOut(activity: Activity?) {
        // This check has to come before resetToAnonymousUser, because after it user.uid is always
        // 0 and no logout would be sent.
        if (ConfigManager.current().InvalidateSessionWhenUserLogsOut && user.uid != "0") {
            val logout: Observable<Any> = flapClient.getClient().logout()
            logout.subscribeOnIo().subscribe(ObserverAdapter())
        }
        pushFirstLaunch()
        activity?.finish()
        sendQuitBroadcast()
        resetToAnonymousUser()
        SessionCleaner.clear()
        AppEvents.getBus().post(SignOutEvent(false))
    }

    fun setDynamicStrings(map: Map<String, Any?>?) {
        dynamicStrings = map
    }

    fun unregisterActivity(activity: Activity) {
        if (activity === currentActivity) {
            currentActivity = null
        }
        AppStateHelper.onActivityStopped(activity)
    }

    /** Same as [signOutAndRestart]. */
    fun logoutAndRestart(activity: Activity?) = signOutAndRestart(activity)

    /** Signs out and finishes [activity]; same as [signOut]. */
    fun logoutAndFinish(activity: Activity?) = signOut(activity)

    /**
     * Same steps as signOut, except that first launch is set pending after the reset rather than
     * before it. Outside the boxer build it then starts the first-launch screen with logout as its
     * source.
     */
    fun signOutAndRestart(activity: Activity?) {
        if (ConfigManager.current().InvalidateSessionWhenUserLogsOut && user.uid != "0") {
            val logout: Observable<Any> = flapClient.getClient().logout()
            logout.subscribeOnIo().subscribe(ObserverAdapter())
        }
        activity?.finish()
        sendQuitBroadcast()
        resetToAnonymousUser()
        pushFirstLaunch()
        if (!isBoxer) {
            // activity ?: app only chooses the context for building the intent; the activity is
            // always started through app.
            val intent = LaunchIntents.createFirstLaunchIntent(activity ?: app, "logout")
            app.startActivity(intent)
        }
        SessionCleaner.clear()
        AppEvents.getBus().post(SignOutEvent(true))
    }

    /**
     * Queues every unread item and then calls markRead with a null item to send the batch.
     * markedAny counts unread items seen, not items actually queued, so a list of items that
     * canRead rejects still triggers a send of whatever is already pending.
     */
    fun markItemsRead(section: Section, items: List<FeedItem>) {
        val unreadItems = items.filter { !it.isRead }
        var markedAny = false
        for (item in unreadItems) {
            markRead(section, item)
            markedAny = true
        }
        if (markedAny) {
            markRead(section, null)
        }
    }

    /**
     * The send is skipped, and items stay queued for a later call, when no section is given, the
     * queue is empty, the device is offline or restricted, or another send already holds
     * markReadInProgress. The whole queue is sent with this section's ids, not only this section's
     * items, and the queue is not cleared here.
     */
    fun markRead(section: Section?, item: FeedItem?) {
        // An item is only queued; a null item sends the queued items for the section
        if (item != null) {
            if (item.canRead && !item.isRead) {
                item.isRead = true
                val id = item.id
                if (id != null) {
                    pendingReadItems[id] = item
                }
            }
            return
        }
        if (section == null) {
            return
        }
        if (pendingReadItems.isEmpty()) {
            return
        }
        if (!networkManager.isConnected()) {
            return
        }
        if (networkManager.isRestricted()) {
            return
        }
        if (!markReadInProgress.compareAndSet(false, true)) {
            if (log.isEnabled()) {
                Log.i(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "letting somebody else mark as read!")
            }
            return
        }
        // A snapshot of the queue; items added after this point wait for the next send.
        val items = ArrayList(pendingReadItems.values)
        Services.getFlipboardManager().sectionLinks.markItemsRead(
            user, section.sectionId, section.remoteId, items,
            MarkReadResultObserver(items, this, section)
        )
    }

    /**
     * Posts a UserRequest for the current user on the session event bus. updateProfile posts the
     * same event after it applies its changes.
     */
    fun notifyUserChanged() {
        UserSession2.eventBus.post(UserRequest(user))
    }

    /**
     * The config value is in seconds and is converted to ms; zero or a negative value means one
     * hour (3600000 ms). For example, 1800 gives 1800000.
     */
    val backgroundRefetchDuration: Long
        get() {
            val duration = ConfigManager.getSetting().RefetchSectionsAndConfigJSONBackgroundDuration
            return if (duration <= 0L) 3600000L else duration * 1000
        }

    /**
     * May be called from any thread. The restart is moved to the UI thread and runs with no
     * activity, so nothing is finished and the first-launch intent is built with the app context.
     */
    fun onUserResetByFlap() {
        if (log.isEnabled()) {
            Log.w(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "User reset by flap")
        }
        CrashReporter.recordException(IllegalStateException("User reset by flap"))
        runOnUiThread(Runnable { signOutAndRestart(null) })
    }

    /**
     * Passing the current session again only notifies PushManager and then runs the common steps
     * below. For a different session whose uid differs from the previous one, the previous session
     * is closed, or saved to the database half a second later if it has pending changes, and
     * favorites are cleared. PushManager receives the previous session only when the uid changed.
     */
    @Synchronized
    fun setUser(user: UserSession2) {
        if (sessionUser === user) {
            if (log.isEnabled()) {
                Log.i(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "User uid changed: $user")
            }
            PushManager.onUserChanged(user, null)
        } else {
            if (log.isEnabled()) {
                Log.i(
                    if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(),
                    "Switching user from $sessionUser to $user"
                )
            }
            val previous = sessionUser
            // A null previous session counts as the same uid, so setting the first session needs
            // no cleanup. A different object with the same uid is replaced without being closed.
            val sameUid = previous == null || previous.uid == user.uid
            if (!sameUid && previous != null) {
                if (!previous.hasPendingChanges()) {
                    previous.close()
                } else {
                    // The delayed save runs on an IO thread after this lock has been released.
                    runInBackgroundDelayed(500L, Runnable { saveUserToDatabase(previous) })
                }
                SectionStore.clearAll()
            }
            sessionUser = user
            PushManager.onUserChanged(user, if (!sameUid) previous else null)
        }
        // These steps run on every call: crash reporting, Button, analytics and user state get the
        // uid, the ids are persisted, the widget is refreshed, the user reloads and the shared
        // cache is cleared.
        FirebaseCrashlytics.getInstance().setCustomKey("uid", user.uid)
        Button.user().setIdentifier(user.uid)
        val uid: String = user.uid
        AnalyticsIds.addUid(uid)
        userstate.UserStateHolder.setUserId(uid)
        saveUserIds()
        WidgetUpdater.update(true)
        user.reload()
        getCache().clear()
        // the new user's unread notifications (the notifications tab's badge)
        user.refreshUnreadCount()
    }

    /**
     * Adds the debug flag on top of the cached isTablet, so forcing the tablet layout does not
     * need a restart, while changing the mode override does.
     */
    fun shouldUseTabletLayout(): Boolean {
        return isTablet || FeatureFlagsFragment.isTabletLayoutForced()
    }

    /**
     * Orientation 1 is portrait. The configuration is read on each call, whereas isTablet is
     * fixed.
     */
    fun isPortraitPhone(): Boolean {
        return !isTablet && resources.configuration.orientation == 1
    }

    val resources: Resources
        get() {
            val resources: Resources = appContext.resources
            return resources
        }

    /**
     * Must run once after construction. udid and tuuid stay null until it runs. The steps run in
     * order: usage manager, activity event routing, logging and version bookkeeping, device
     * capability checks, WebView setup, network observation, device ids and crash keys, feature
     * store, dynamic strings and startup tasks, periodic refresh, background loading, and finally
     * the locale receiver and the config listener.
     */
    fun initialize() {
        UsageEvent.usageManager = FlipboardUsageManager(appContext, networkManager.client, this)
        // Routes every activity start and stop event. navFrom is chrome_custom_tab when the event
        // carries no activity or the activity has no navigation source.
        AppStateHelper.events.subscribe { event ->
            val activity = event.activity as FlipboardActivity?
            var navFrom = "chrome_custom_tab"
            if (activity != null) {
                val activityNavFrom = activity.getNavFrom()
                if (activityNavFrom != null) {
                    navFrom = activityNavFrom
                }
            }
            if (event is AppStateHelper.ActivityEvent.ActivityStopped) {
                crashInfo.breadcrumbs.add("bg")
                onAppBackground(navFrom)
                com.mattprecious.telescope.TelescopeLayout.cleanUp(appContext)
            } else if (event is AppStateHelper.ActivityEvent.ActivityStarted) {
                // Uses the pending navigation source as it stands now, so a pending source X gives
                // the breadcrumb fg_X, and plain fg is used when there is none.
                val breadcrumb = usageNavFrom?.let { "fg_$it" } ?: "fg"
                crashInfo.breadcrumbs.add(breadcrumb)
                onAppForeground(navFrom)
                WidgetUpdater.update(false)
            }
        }
        FlipLog.setup()
        saveInstalledVersion(SharedPrefs.getPrefs())
        if (traceStartup) {
            postDelayedMillis(10000L, Runnable {
                Debug.stopMethodTracing()
                Toast.makeText(appContext, "Trace done!", Toast.LENGTH_LONG).show()
            })
        }
        if ("store" == "play-beta") {
            SharedPrefs.getPrefs().edit().putBoolean("was_ever_external_beta", true).apply()
        }
        // Size bits of screenLayout; 1 is the small bucket, which marks the device as not capable.
        val screenLayout = resources.configuration.screenLayout and 0xf
        var enableSlowDraw = false
        if (screenLayout == 1) {
            if (FlipLog.ROOT.isEnabled()) {
                Log.w(FlipLog.tag(), "screen size too small")
            }
            isCapableDevice = false
        }
        // 33554432 bytes is a 32 MB heap limit; a device whose limit is below it is marked not
        // capable.
        if (Runtime.getRuntime().maxMemory() < 33554432L) {
            if (FlipLog.ROOT.isEnabled()) {
                Log.w(FlipLog.tag(), "heap size too small: " + Runtime.getRuntime().maxMemory() / 1048576 + " MB")
            }
            isCapableDevice = false
        }
        // firstLaunchTime is written only once, on the first run that finds it unset (0).
        if (SharedPrefs.getPrefs().getLong("firstLaunchTime", 0L) == 0L) {
            SharedPrefs.getPrefs().edit().putLong("firstLaunchTime", System.currentTimeMillis()).apply()
        }
        val displayMetrics = resources.displayMetrics
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        checkVersionChange()
        // Slow whole-document drawing is turned on when no account is required, or when the user
        // has at least one enabled account, and only if DeviceFeatures is not disabled. WebView
        // only accepts this call before any WebView has been created, which is why it is made
        // during startup.
        if (DeviceFeatures.requiresAccount()) {
            if (user.accounts.values.any { !it.isDisabled() }) {
                enableSlowDraw = true
            }
        } else {
            enableSlowDraw = true
        }
        if (enableSlowDraw && !DeviceFeatures.isDisabled()) {
            try {
                WebView.enableSlowWholeDocumentDraw()
                webViewSlowDrawEnabled = true
            } catch (e: Exception) {
                val mainLog = FlipLog.main()
                if (mainLog.isEnabled()) {
                    Log.d(
                        if (mainLog === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + mainLog.getName(),
                        "WebView.enableSlowWholeDocumentDraw() failed", e
                    )
                }
            }
        }
        com.flipboard.goldengate.JavascriptBridge.setJsonSerializer(GoldenGateJsonSerializer())
        initialized = true
        FlipSettings.outOfMemoryHandler = DefaultFlipCallback
        // Logs every network state on an IO thread. Each ConnectedState reschedules the user's
        // sync and refreshes the watch files.
        networkManager.observeState().subscribeOnIo()
            .doOnNext { state ->
                if (log.isEnabled()) {
                    Log.i(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "network $state")
                }
            }
            .filter { state -> state is ConnectedState }
            .subscribe {
                user.rescheduleSync()
                refreshWatchFiles()
            }
        val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
        val preferences = uidPrefs()
        udid = preferences.getString("udid", null)
        // When no tuuid is stored, a new UUID is used in memory only; it reaches uid-prefs the
        // next time saveUserIds runs.
        tuuid = preferences.getString("tuuid", UUID.randomUUID().toString())
        val storedUdid = udid
        // A udid value that is known to be invalid gets replaced
        if (storedUdid != null && storedUdid == "41e29575c7361b2924f701502ca6d932b45b9e51") {
            udid = JavaUtil.sha1(AndroidUtil.getDeviceId(app.applicationContext))
            preferences.edit().putString("udid", udid).apply()
            if (FlipLog.ROOT.isEnabled()) {
                Log.w(FlipLog.tag(), "invalid udid detected, resetting to $udid")
            }
            crashlytics.log("Invalid udid")
        }
        // A missing udid is derived from the SHA-1 of the device id and kept in memory only;
        // saveUserIds writes it on the next setUser. The replaced invalid value above is written
        // at once.
        if (udid == null) {
            udid = JavaUtil.sha1(AndroidUtil.getDeviceId(app.applicationContext))
        }
        val currentUdid = udid
        if (currentUdid != null) {
            crashlytics.setCustomKey("udid", currentUdid)
        }
        val webViewPackage = WebViewCompat.getCurrentWebViewPackage(appContext)
        if (webViewPackage != null) {
            crashlytics.setCustomKey("webview_version_name", webViewPackage.versionName ?: "unknown")
            // longVersionCode exists from API 28 onward; older releases report the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                crashlytics.setCustomKey("webview_version_code", webViewPackage.longVersionCode)
            } else {
                crashlytics.setCustomKey("webview_version_code", webViewPackage.versionCode)
            }
        }
        FeatureStore.init(sharedPreferences)
        AndroidUtil.displayMetrics = app.resources.displayMetrics
        loadDynamicStrings()
        StartupTasks.init(appContext)
        StartupTasks.start()
        // Checks every 5 minutes, the first after 1 minute; refreshWatchFiles itself does nothing
        // while the network is paused.
        Observable.interval(1L, 5L, TimeUnit.MINUTES).subscribe { refreshWatchFiles() }
        // An empty Observable used only to run its completion block on an IO thread: the service
        // configs are touched, trending searches start loading and the stored cookies file is
        // deleted.
        val empty: Observable<Any> = Observable.empty()
        empty.subscribeOnIo().doOnComplete {
            // Referencing the service configs makes sure they are loaded
            ServiceConfigs
            loadTrendingSearches()
            try {
                File(appContext.filesDir, "cookies").delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.subscribe()
        registerReceiver("android.intent.action.LOCALE_CHANGED", object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val serviceLog = log
                if (serviceLog.isEnabled()) {
                    Log.i(
                        if (serviceLog === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + serviceLog.getName(),
                        "Received locale changed notification in FlipboardManager"
                    )
                }
                onLocaleChanged()
            }
        })
        val filter = IntentFilter("android.intent.action.SCREEN_ON")
        filter.addAction("android.intent.action.SCREEN_OFF")
        filter.addAction("android.intent.action.USER_PRESENT")
        if (defaultItemCount == 0) {
            defaultItemCount = Defaults.items.size
        }
        // On each config change, push defaults are applied again for a signed-in user, so that
        // settings added to the config get values.
        ConfigManager.getSettingHolder().changes().doOnNext {
            if (user.isLoggedIn()) {
                applyPushNotificationDefaults(user)
            }
        }.subscribe()
        PushManager.registerUser(user)
    }

    /**
     * An empty name or a service missing from the config gives false.
     */
    fun showsRoadblockEverywhere(serviceName: String): Boolean {
        if (TextUtils.isEmpty(serviceName)) {
            return false
        }
        val service = ServiceConfigs.services()[serviceName] as ConfigService?
        return service != null && service.meteringShowRoadblockViewsEverywhere
    }

    fun isServiceKnown(serviceName: String): Boolean = ServiceConfigs.services()[serviceName] != null

    fun clearInstalledVersion() {
        installedVersionCache = null
    }

    /**
     * Tablets start on the TOC and phones on the home carousel. The choice uses isTablet and
     * ignores the forced tablet layout flag.
     */
    fun getStartScreen(): CarouselType {
        return if (isTablet) CarouselType.TOC else CarouselType.HOME_CAROUSEL
    }

    fun isCurrentTouchSwipeLeft(): Boolean {
        val touch = currentTouch
        return touch != null && touch.isSwipeLeft()
    }

    /**
     * Writes do_first_launch as false and notifies FirstLaunch. isFirstLaunch reads true when the
     * flag was never written.
     */
    fun popFirstLaunch() {
        sharedPreferences.edit().putBoolean("do_first_launch", false).apply()
        FirstLaunch.onChanged()
    }

    fun isCurrentTouchSwipeRight(): Boolean {
        val touch = currentTouch
        return touch != null && touch.isSwipeRight()
    }

    fun getDrawable(id: Int): Drawable? {
        return ResourcesCompat.getDrawable(resources, id, null)
    }

    fun isCurrentTouchTap(): Boolean {
        val touch = currentTouch
        return touch != null && touch.isTap
    }

    fun pushFirstLaunch() {
        sharedPreferences.edit().putBoolean("do_first_launch", true).apply()
        FirstLaunch.onChanged()
    }

    fun fetchCommentary(feedItems: List<FeedItem>, observer: SectionLinks.CommentaryCallback?) {
        requestCommentary(feedItems, false, null, observer)
    }

    val displayInfo: String
        get() {
            val displayMetrics: DisplayMetrics = resources.displayMetrics
            return describeDisplay(displayMetrics)
        }

    /**
     * Blocks the calling thread for up to 20 s while config.json refreshes, so on the main thread
     * it would freeze the UI. It resumes the network first and pauses it again only if it was
     * paused before and the app is still invisible. An interrupt is logged and swallowed, and the
     * config is returned as it stands, fresh or not.
     */
    fun refreshConfigBlocking(): ConfigSetting {
        val wasPaused = networkManager.isPaused()
        networkManager.resume()
        val configFile = getWatchFile("config.json")
        configFile.forceRefresh()
        try {
            configFile.awaitReady(20000L)
        } catch (e: InterruptedException) {
            val rootLog = FlipLog.ROOT
            if (rootLog.isEnabled()) {
                Log.w(FlipLog.tag(), "config fetch interrupted", e)
            }
        }
        if (wasPaused && !AppStateHelper.isVisible) {
            networkManager.pause()
        }
        return ConfigManager.getSetting()
    }

    /**
     * Picks sections that are not local-only and not already refreshing, and that either have no
     * next page key or are stale with no items, then refreshes them in one batch. An empty
     * selection is still passed on.
     */
    fun fetchSectionsIfNeeded(potentialSections: List<Section>) {
        val sectionsToFetch = ArrayList<Section>()
        for (section in potentialSections) {
            if (!section.isLocalOnly()) {
                val missingPageKey = section.getNextPageKey() == null
                val staleWithoutItems = section.isStale() && section.getItems() == null
                if (!section.isRefreshing() && (missingPageKey || staleWithoutItems)) {
                    sectionsToFetch.add(section)
                }
            }
        }
        SectionFetcher.refreshSectionsDefaults(sectionsToFetch, true, false, 0)
    }

    /**
     * Fills in only settings the user does not have yet and never changes existing values. A new
     * setting takes its config default, which is true when the config gives none, but if any
     * existing setting is on, every new setting is set off. For example, a user with news=true
     * gets sports=false; a user with nothing enabled gets sports=true.
     */
    fun applyPushNotificationDefaults(user: UserSession2?) {
        if (user == null) {
            return
        }
        val pushNotificationSettings: List<String>? = ConfigManager.getSetting().PushNotificationSettings
        val defaults = ConfigManager.getSetting().PushNotificationSettingsDefaults ?: ArrayMap<String, Any>()
        val size = pushNotificationSettings?.size ?: 0
        val settingDefaults = ArrayList<Pair<String, Boolean>>(size)
        if (pushNotificationSettings != null) {
            for (setting in pushNotificationSettings) {
                settingDefaults.add(Pair(setting, JavaUtil.getBoolean(defaults, setting, true)))
            }
        }
        var userSettings: MutableMap<String, Boolean>? = user.pushNotificationSettings
        if (userSettings == null) {
            userSettings = ArrayMap()
        }
        var anyEnabled = false
        // The loop stops at the first enabled setting; an empty map leaves anyEnabled false.
        for (value in userSettings.values) {
            anyEnabled = anyEnabled or value
            if (anyEnabled) {
                break
            }
        }
        var changed = false
        for ((setting, defaultValue) in settingDefaults) {
            if (!userSettings.containsKey(setting)) {
                userSettings[setting] = !anyEnabled && defaultValue
                changed = true
            }
        }
        if (changed) {
            user.setPushNotificationSettings(userSettings)
        }
    }

    /**
     * The first template whose name matches, ignoring case; null when there is no match.
     */
    fun findPageTemplate(name: String): SectionPageTemplate? {
        return SectionPageTemplates.allTemplates.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    val sections: List<Section>
        get() {
            val sections: List<Section> = user.sections
            return sections
        }

    /**
     * Nothing runs until the caller subscribes. The request then runs on IO and, on success,
     * services and magazines are applied and a UserRequest is posted before the caller receives
     * the result. An empty or null username is sent as null with the last argument true; a
     * non-empty username sends false.
     */
    fun updateProfile(fullName: String?, avatarUrl: String?, bio: String?, username: String?): Observable<UserInfo> {
        val usernameOrNull = if (TextUtils.isEmpty(username)) null else username
        val request: Observable<UserInfo> = flapClient.getClient().updateAccountProfile(fullName, avatarUrl, bio, usernameOrNull, usernameOrNull == null)
        val updated: Observable<UserInfo> = request.subscribeOnIo().doOnNext { userInfo ->
            // a refused update (a username taken meanwhile) carries no services: it fails, as the privacy update does
            if (!userInfo.success) throw IOException(userInfo.errormessage)
            user.applyServices(userInfo.myServices)
            user.setMagazines(userInfo.magazines)
            UserSession2.eventBus.post(UserRequest(user))
        }
        return updated
    }

    fun isFirstLaunch(): Boolean {
        return sharedPreferences.getBoolean("do_first_launch", true)
    }

    /**
     * Clears dynamic strings first, so lookups return keys unchanged until the reloaded file
     * arrives.
     */
    fun onLocaleChanged() {
        dynamicStrings = null
        resetWatchFiles()
        localeChanges.emit(Any())
        user.reload()
    }

    /**
     * Reads installed_version from preferences. If it is absent and AndroidUtil reports a bundle
     * install, the placeholder unknownBundle is cached. A null result is not cached, so each read
     * tries both checks again.
     */
    val installedVersion: String?
        get() {
            if (installedVersionCache == null) {
                installedVersionCache = sharedPreferences.getString("installed_version", null)
            }
            if (installedVersionCache == null && AndroidUtil.isBundleInstalled(appContext)) {
                installedVersionCache = "unknownBundle"
            }
            return installedVersionCache
        }

    val sharedPreferences: SharedPreferences
        get() = SharedPrefs.getPrefs()

    val prefs: SharedPreferences
        get() = sharedPreferences

    @get:JvmName("syncManagerValue")
    val syncManager: NetworkManager
        get() = networkManager

    @get:JvmName("isTabletDeviceValue")
    val isTabletDevice: Boolean
        get() = isTablet

    fun runOnMainOrPost(function: () -> Unit) = doOnUiThread(function)

    fun runOnMainOrPost(r: Runnable) = runOnUiThread(r)

    /**
     * Combines the user's sections for the service with the stored favorites for it. The
     * LinkedHashSet drops any section equal to one already added and keeps the user's sections
     * first.
     */
    fun refreshServiceSections(service: String) {
        val sectionsToFetch = LinkedHashSet<Section>()
        sectionsToFetch.addAll(sections.filter { it.getService() == service })
        sectionsToFetch.addAll(SectionStore.getSectionsByService(service))
        SectionFetcher.refreshSectionsDefaults(sectionsToFetch, false, false)
    }

    fun fetchCommentaryForIds(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) {
        commentaryFetcher.fetchActivity(ids, onFetchSuccess)
    }

    /**
     * Always treats main-thread use as not allowed, which accessDatabase only logs.
     */
    fun runInDatabase(table: String, handler: DatabaseHandler) {
        accessDatabase(table, false, handler)
    }

    /**
     * Example output: cpus=8,mem=used/max,disk=used/total,cpufreq(min,max,cur)=a,b,c. The disk
     * figures are for the /data filesystem, and each frequency is the first line of a cpu0 sysfs
     * file, or unknown.
     */
    fun deviceStats(): String {
        val fs = StatFs("/data")
        val blockSize = fs.blockSizeLong
        val total = fs.blockCountLong * blockSize
        val used = total - fs.freeBlocksLong * blockSize
        val runtime = Runtime.getRuntime()
        return "cpus=" + runtime.availableProcessors() + ",mem=" +
            JavaUtil.formatSize(runtime.totalMemory() - runtime.freeMemory()) + "/" + JavaUtil.formatSize(runtime.maxMemory()) +
            ",disk=" + JavaUtil.formatSize(used) + "/" + JavaUtil.formatSize(total) + ",cpufreq(min,max,cur)=" +
            readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq") + "," +
            readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") + "," +
            readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
    }

    /**
     * Removes everything from the first character that is neither a digit nor a dot, then packs up
     * to four dotted parts into base-1000 positions. For example, 4.2.97-beta becomes 4.2.97,
     * which gives 4*10^9 + 2*10^6 + 97*10^3 = 4002097000, while v4.2 loses everything and gives 0.
     * Parts after the fourth are ignored. An empty part, as in 4..2, is skipped by the tokenizer.
     */
    fun parseVersion(verStr: String): Long {
        val cleaned = Regex("[^0-9.].*$").replace(verStr, "")
        val tokenizer = StringTokenizer(cleaned, ".")
        var version = 0L
        var power = 3
        // Each part of the version takes three decimal digits
        while (tokenizer.hasMoreTokens() && power >= 0) {
            version += Integer.parseInt(tokenizer.nextToken()).toLong() * Math.pow(1000.0, power.toDouble()).toLong()
            power--
        }
        return version
    }

    /**
     * Each handler runs inside one transaction: db and table are set on it, then run() executes,
     * and the transaction commits only if run() returns normally. done() runs after the
     * transaction ends, even when run() throws. An SQLiteException is logged and not rethrown,
     * while other exceptions propagate. If opening the database fails, neither run() nor done() is
     * called.
     */
    fun accessDatabase(table: String, allowOnMainThread: Boolean, handler: DatabaseHandler) {
        // Access from the main thread is only logged as an error; the work still runs.
        if (!allowOnMainThread && isUiThread()) {
            val message = "Database table $table is being accessed on the main thread when it shouldn't be"
            if (log.isEnabled()) {
                Log.e(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), message)
            }
        }
        try {
            val database = database()
            handler.db = database
            handler.table = table
            database.beginTransaction()
            try {
                handler.run()
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
                handler.done()
            }
        } catch (e: SQLiteException) {
            FlipLog.main().logException(e)
        }
    }

    val osVersion: String
        get() = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT

    /**
     * Runs the function once on the IO scheduler. The subscription has no error handler, so an
     * exception is sent to RxJava's global error handler. Disposing the result before the function
     * starts cancels it.
     */
    fun doInBackground(function: () -> Unit): Disposable {
        val observable: Observable<() -> Unit> = Observable.just(function)
        val disposable: Disposable = observable.subscribeOnIo().subscribe { it() }
        return disposable
    }

    /**
     * Returns the registered file, or creates and registers one under the lock, without adding a
     * listener and without checking for updates.
     */
    fun getWatchFile(remote: String): WatchFile {
        return synchronized(watchFiles) {
            watchFiles[remote] ?: WatchFile(remote).also { watchFiles[remote] = it }
        }
    }

    fun runInBackground(r: Runnable): Disposable {
        val observable: Observable<Runnable> = Observable.just(r)
        val disposable: Disposable = observable.subscribeOnIo().subscribe { it.run() }
        return disposable
    }

    /**
     * Calls with the same name share one WatchFile, and each call adds its listener. The update
     * check runs after the lock is released.
     */
    fun watchFile(remote: String, observer: WatchFile.WatchFileListener?): WatchFile {
        val watchFile = synchronized(watchFiles) {
            watchFiles[remote] ?: WatchFile(remote).also { watchFiles[remote] = it }
        }
        if (observer != null) {
            watchFile.addListener(observer)
        }
        watchFile.checkForUpdates()
        return watchFile
    }

    val deviceType: String
        get() = if (isTablet) "apad" else "aphone"

    /**
     * Any other name, including normal, falls back to normal.
     */
    fun typefaceForName(fontName: String): Typeface {
        when (fontName) {
            "normalBold" -> return normalBold
            "medium" -> return medium
            "boldSerif" -> return boldSerif
            "normalSerif" -> return normalSerif
            "bold" -> return bold
            "black" -> return black
            "mediumCondensed" -> return mediumCondensed
            "light" -> return light
        }
        return normal
    }

    /**
     * The empty Observable's completion is delayed, so the function runs once after delayMillis.
     * delay without a scheduler argument moves to RxJava's computation scheduler, so the function
     * runs there rather than on IO.
     */
    fun doInBackgroundDelayed(delayMillis: Long, function: () -> Unit): Disposable {
        val empty: Observable<Any> = Observable.empty()
        val disposable: Disposable = empty.subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnComplete { function() }.subscribe()
        return disposable
    }

    val assets: AssetManager
        get() {
            val assets: AssetManager = appContext.assets
            return assets
        }

    /**
     * fontWeight picks the family, and fontType matters only for medium (condensed), bold (serif)
     * and unlisted weights (serif). For example, black with serif still returns black.
     */
    fun typefaceFor(fontWeight: String, fontType: String): Typeface {
        when (fontWeight) {
            "medium" -> return if (fontType == "condensed") mediumCondensed else medium
            "bold" -> return if (fontType == "serif") boldSerif else bold
            "black" -> return black
            "light" -> return light
        }
        return if (fontType == "serif") normalSerif else normal
    }

    /**
     * Same timing as doInBackgroundDelayed: the Runnable runs on the computation scheduler after
     * the delay.
     */
    fun runInBackgroundDelayed(delayMillis: Long, r: Runnable): Disposable {
        val empty: Observable<Any> = Observable.empty()
        val disposable: Disposable = empty.subscribeOnIo().delay(delayMillis, TimeUnit.MILLISECONDS).doOnComplete { r.run() }.subscribe()
        return disposable
    }

    fun sectionUrlFor(url: String?): String? {
        return if (url == null) null else sectionLinks.buildUrl(url, user)
    }

    /** [url] with the device's language added as the `lang` query parameter, so the page opens localized. */
    fun rewriteUrl(url: String): String =
        android.net.Uri.parse(url).buildUpon().appendQueryParameter("lang", Locale.getDefault().language).build().toString()

    /**
     * Returns the handler's result, which is false when the message could not be queued, for
     * example because its looper is quitting.
     */
    fun postDelayed(r: Runnable, delay: Long): Boolean {
        return handler.postDelayed(r, delay)
    }

    /**
     * Builds a session on first read from the uid stored in uid-prefs, or the anonymous uid 0 when
     * none is stored. This does not go through setUser, so no ids are saved and PushManager is not
     * told. The getter is synchronized with setUser, so two threads cannot both build a session.
     */
    val user: UserSession2
        @Synchronized @JvmName("userValue") get() {
            var current = sessionUser
            if (current == null) {
                val uid = uidPrefs().getString("uid", null)
                println("Uid is " + uid + ", udid is " + uidPrefs().getString("udid", null))
                current = UserSession2(uid ?: "0")
                sessionUser = current
                userstate.UserStateHolder.setUserId(current.uid)
            }
            return current
        }

    fun postFunction(r: () -> Unit): Boolean {
        return handler.post { r() }
    }

    fun postDelayedFunction(delay: Long, r: () -> Unit): Boolean {
        return handler.postDelayed({ r() }, delay)
    }

    /**
     * Never returns null. A null service means flipboard, and an unknown id gets a new
     * ConfigService with only its id set. That object is not stored, so each call for that id
     * makes a new one.
     */
    fun configService(service: String?): ConfigService {
        if (service == null) {
            if (log.isEnabled()) {
                Log.w(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "null service provided for getConfigService")
            }
        }
        val serviceId = service ?: "flipboard"
        var config = ServiceConfigs.services()[serviceId] as ConfigService?
        if (config == null) {
            config = ConfigService()
            config.id = serviceId
        }
        return config
    }

    fun post(r: Runnable): Boolean {
        return handler.post(r)
    }

    /**
     * Exact key lookup in the domain map; null when the key is absent or domain is null.
     */
    fun configServiceForDomain(domain: String?): ConfigService? {
        if (domain == null) {
            if (log.isEnabled()) {
                Log.w(
                    if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(),
                    "null service provided for getConfigServiceFromDomain"
                )
            }
            return null
        }
        return ServiceConfigs.domains()[domain] as ConfigService?
    }

    /**
     * Broadcast with the action flipboard.app.QUIT and no target package, sent from the app
     * context.
     */
    fun sendQuitBroadcast() {
        val intent = Intent()
        intent.action = "flipboard.app.QUIT"
        app.sendBroadcast(intent)
    }

    val deviceName: String
        get() = Build.MANUFACTURER + "," + Build.MODEL

    fun isInstalledVersionUnknown(): Boolean {
        return installedVersion == null
    }

    fun removeCallbacks(r: Runnable) {
        handler.removeCallbacks(r)
    }

    fun isPhone(): Boolean {
        return !isTablet
    }

    /** Whether this device's store build (Nook, Kindle) restricts links out of the app. */
    fun hasLinkRestriction(): Boolean = !isStandardAndroidDevice

    /** Whether the link restriction applies to this install; internal builds are exempt. */
    fun enforcesLinkRestriction(): Boolean = !isInternalBuildInstalled

    /** Whether items may link to their source pages: not while the app only shows cached content. */
    fun allowsSourceLinks(): Boolean = networkManager.isConnected()

    /**
     * Does nothing unless the user has an account for the service. Otherwise the account and its
     * sections are removed locally, the server is told, and any remaining sections for the
     * service, such as favorites, are refreshed.
     */
    fun logoutService(service: String) {
        val account = user.getAccount(service)
        if (account != null) {
            user.removeAccounts(listOf(account))
            user.removeSectionsForService(service)
            sectionLinks.removeService(user, service, null)
            refreshServiceSections(service)
        }
    }

    /**
     * Anonymous sessions (uid 0) are never written. Each of the four tables gets its own
     * transaction, in the order listed, so an SQLiteException in one table does not stop the
     * others.
     */
    fun saveUserToDatabase(user: UserSession2) {
        if (user.uid == "0") {
            return
        }
        val tables = arrayOf("sections", "accounts", "userstate", "magazines")
        for (table in tables) {
            runInDatabase(table, UserTableWriter(user, this, table))
        }
    }

    fun hasConfigService(name: String?): Boolean {
        return name != null && ServiceConfigs.services().containsKey(name)
    }

    /**
     * tuuid is set to null before setUser so that saveUserIds draws a new tracking id for the
     * anonymous session. The new session's sections and accounts are emptied before it becomes
     * current. Content guide language and locale return to the system default, and the global user
     * preferences and the cache are wiped.
     */
    fun resetToAnonymousUser() {
        Button.clearAllData()
        tuuid = null
        val anonymous = UserSession2("0")
        anonymous.removeAllSections()
        anonymous.removeAccounts(ArrayList(anonymous.accounts.values))
        anonymous.accounts.clear()
        SectionStore.clearAll()
        setUser(anonymous)
        ContentGuideManager.contentGuideLanguage = "use_system_default"
        ContentGuideManager.contentGuideLocale = "use_system_default"
        val editor: SharedPreferences.Editor = SharedPrefs.getGlobalUserSharedPrefs().edit()
        editor.clear()
        editor.apply()
        getCache().clear()
    }

    /**
     * Runs inline when called on uiThread; otherwise it posts to the handler and returns before
     * the function runs.
     */
    fun doOnUiThread(function: () -> Unit) {
        if (isUiThread()) {
            function()
        } else {
            postFunction(function)
        }
    }

    /**
     * An override of Phone or Tablet wins. Any other value, or no override, falls back to the
     * is_tablet resource.
     */
    fun isTabletConfig(): Boolean {
        val modeOverride = SharedPrefs.getPrefs().getString("pref_app_mode_override", null)
        if (modeOverride != null) {
            if (modeOverride == "Phone") {
                return false
            }
            if (modeOverride == "Tablet") {
                return true
            }
        }
        return resources.getBoolean(R.bool.is_tablet)
    }

    /**
     * Same rule as doOnUiThread, for a Runnable.
     */
    fun runOnUiThread(r: Runnable) {
        if (isUiThread()) {
            r.run()
        } else {
            post(r)
        }
    }

    /**
     * True when the config sets none of the three lists, or when any list that is set matches: the
     * full locale string such as en_US, the language such as en, or the country such as US. For
     * example, a config with only TopicCountryCodes=[US] on an en_GB device gives false.
     */
    fun isTopicLocaleSupported(): Boolean {
        val topicLocales: List<String>? = ConfigManager.getSetting().TopicLocales
        val topicLanguageCodes: List<String>? = ConfigManager.getSetting().TopicLanguageCodes
        val topicCountryCodes: List<String>? = ConfigManager.getSetting().TopicCountryCodes
        return topicLocales == null && topicLanguageCodes == null && topicCountryCodes == null ||
            topicLocales != null && topicLocales.contains(Locale.getDefault().toString()) ||
            topicLanguageCodes != null && topicLanguageCodes.contains(Locale.getDefault().language) ||
            topicCountryCodes != null && topicCountryCodes.contains(Locale.getDefault().country)
    }

    fun postFunctionDelayed(delayMillis: Long, function: () -> Unit): Boolean {
        return handler.postDelayed({ function() }, delayMillis)
    }

    /**
     * Defaults to 1 when never stored.
     */
    val launchCount: Int
        get() = SharedPrefs.getPrefs().getInt("launchCount", 1)

    /**
     * Compares identity with the thread given at construction.
     */
    fun isUiThread(): Boolean {
        return Thread.currentThread() === uiThread
    }

    fun postDelayedMillis(delayMillis: Long, r: Runnable): Boolean {
        return handler.postDelayed(r, delayMillis)
    }

    /**
     * Without a Pins list in the config, any pin is allowed. Otherwise the pin's SHA-1, computed
     * only when a list exists, must equal the pin of one entry, so an empty list allows none.
     */
    fun isPinAllowed(pin: String): Boolean {
        val pins = ConfigManager.getSetting().Pins
        val pinHash by lazy { JavaUtil.sha1(pin) }
        if (pins == null) {
            return true
        }
        return pins.any { pinHash == it.pin }
    }

    /**
     * Only IOException is turned into null; any other exception from parsing propagates to the
     * caller.
     */
    fun <C> loadAsset(context: Context, assetFileName: String, objectClass: Class<C>): C? {
        return try {
            val stream: InputStream = context.assets.open(assetFileName)
            JsonSerializer.g(stream, objectClass)
        } catch (e: IOException) {
            if (log.isEnabled()) {
                Log.w(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "parsing asset failed", e)
            }
            null
        }
    }

    /**
     * Always saves an Account built from the matching service entry, passing null when nothing
     * matched. When a match exists, a service other than thanks whose config allows reading gets a
     * new section, which is refreshed and added; the observer then receives that section, or null.
     */
    fun onServiceLogin(service: String, userInfo: UserInfo, usageFrom: String, observer: Observer<FlipboardManager, Section?, Any?>): Section? {
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.ROOT) FlipLog.tag() else FlipLog.tag() + ": " + log.getName(), "LOGIN USER INFO: $userInfo")
        }
        val userService = userInfo.myServices?.firstOrNull { it.service != null && it.service == service }
        user.saveAccount(Account(user, userService))
        if (userService != null) {
            var section: Section? = null
            if (service != "thanks") {
                val configService = configService(userService.service)
                if (configService.canRead) {
                    val newSection = Section(userService)
                    SectionFetcher.refreshSection(newSection, true, false)
                    section = user.addSection(newSection, true, true, null, null, usageFrom)
                }
            }
            observer.update(this, section, null)
        }
        return null
    }

    /**
     * Config services for which the user has an account, in the order of the config map.
     */
    fun connectedServices(): List<ConfigService> {
        return ServiceConfigs.services().values.mapNotNull { service ->
            if (user.getAccount(service.id) == null) null else service
        }
    }

    /**
     * A null value clears only usageNavFrom; exitMethod keeps the last non-null source until the
     * next exit event uses it.
     */
    fun setUsageNavFrom(value: String?) {
        usageNavFrom = value
        if (value != null) {
            exitMethod = value
        }
    }

    /**
     * A null key gives null. Before the strings have loaded, the key itself is returned. After
     * that, the map is looked up with null as the default.
     */
    fun dynamicString(key: String?): String? {
        if (key == null) {
            return null
        }
        val strings = dynamicStrings ?: return key
        return JavaUtil.getString(strings, key, null)
    }

    fun setEnterUrl(url: String?) {
        enterUrl = url
    }

    /**
     * Builds and installs a session for the returned user id, then fetches magazines and
     * favorites. The observer receives SUCCEEDED on the first sync outcome, even SYNC_FAILED, and
     * again on every later outcome, because the session observer added here is not removed here.
     */
    fun onUserLogin(userInfo: UserInfo, observer: Observer<FlipboardManager, LoginResult, Any?>) {
        val newUser = UserSession2(userInfo.userid)
        newUser.applyServices(userInfo.myServices)
        setUser(newUser)
        user.fetchMagazines()
        SectionStore.fetchFavorites().subscribe(ObserverAdapter())
        user.addObserver(object : Observer<User2, User2.SyncState, Any> {
            override fun update(observable: User2, msg: User2.SyncState, arg: Any?) {
                if (msg == User2.SyncState.SYNC_FAILED || msg == User2.SyncState.SYNC_SUCCEEDED) {
                    observer.update(this@FlipboardManager, LoginResult.SUCCEEDED, null)
                }
            }
        })
    }

    fun setSavedState(bundle: Bundle?) {
        savedState = bundle
    }

    fun markActivityCurrent(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Reads the pending navigation source; setting a non-null value also sets exitMethod.
     */
    @set:JvmName("setReferrerValue")
    var referrer: String?
        get() = usageNavFrom
        set(value) = setUsageNavFrom(value)

    val isTabletMode: Boolean
        get() = isTablet

    @get:JvmName("currentUserValue")
    val currentUser: UserSession2
        get() = user

    val carouselType: CarouselType
        get() = getStartScreen()

    fun setCurrentTouch(currentTouch: SwipeGestureTracker) {
        this.currentTouch = currentTouch
    }

    /** Whether a finger is on the screen now; the activities set it as touches start and end. */
    var isTouchingScreen: Boolean = false

    fun isTouchDown(): Boolean = isTouchingScreen

    /**
     * Requires a finger on the screen and a current tracker that reports it is past its threshold.
     */
    fun isSwiping(): Boolean = isTouchingScreen && currentTouch?.isPastThreshold() == true

    fun isBottomSheetMode(): Boolean = isPhone()

    fun keepsOpenOnTouchOutside(): Boolean = isTablet

    fun isMeteredService(service: String?): Boolean = service != null && showsRoadblockEverywhere(service)


    fun getAppContext(): Context = appContext

    val applicationContext: Context
        get() = appContext

    val applicationContext2: Context
        get() = appContext

    fun getFlapClient(): FlipboardServiceClient = flapClient

    val apiClient: FlipboardServiceClient
        get() = flapClient

    fun apiClient(): FlipboardServiceClient = flapClient

    val flap: FlipboardServiceClient
        get() = flapClient

    /** Whether this is the limited Briefing build, which has no sign-in or reading mode settings. */
    val isLimitedMode: Boolean
        get() = isBoxer

    fun postDelayed(delayMillis: Long, function: () -> Unit): Boolean = postFunctionDelayed(delayMillis, function)

    fun fetchCommentary(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) = fetchCommentaryForIds(ids, onFetchSuccess)

    val feedFetcher: SectionLinks
        get() = sectionLinks

    fun networkManager(): NetworkManager = networkManager

    fun getSyncManager(): NetworkManager = networkManager

    val usageMethod: NetworkManager
        get() = networkManager

    fun getCurrentUser(): UserSession2 = user

    fun getUser(): UserSession2 = user

    fun get(): FlipboardManager = this

    /**
     * Wraps onDone as the login observer, so it is called each time the new session reports a sync
     * outcome.
     */
    fun updateUserInfo(userInfo: UserInfo, onDone: (FlipboardManager, LoginResult, Any?) -> Unit) {
        onUserLogin(userInfo, object : Observer<FlipboardManager, LoginResult, Any?> {
            override fun update(observable: FlipboardManager, msg: LoginResult, arg: Any?) {
                onDone(observable, msg, arg)
            }
        })
    }

    fun currentUser(): UserSession2 = user

    val userSession: UserSession2
        get() = user

    val loginState: UserSession2
        get() = user

    val userStateBus: events.EventBus<UserHolder>
        get() = User2.eventBus

    fun isUserSignedIn(): Boolean = user.isLoggedIn()

    fun isTablet(): Boolean = isTablet

    fun isTabletDevice(): Boolean = isTablet

    @get:JvmName("isNotPhoneValue")
    val isNotPhone: Boolean
        get() = isTablet

    fun isNotPhone(): Boolean = isTablet

    fun isBoxer(): Boolean = isBoxer

    fun isBriefingPlus(): Boolean = isBoxer

    fun isInternalBuild(): Boolean = isInternalBuild

    val isSamsungFoldable: Boolean
        get() = isSamsungF900

    fun getSharedDir(): File = sharedDir

    fun getAssetManager(): AssetManager = assets

    fun getAppResources(): Resources = resources

    val resources2: Resources
        get() = resources

    val logger: FlipLog
        get() = log

    fun getOverride(key: String?): String? = dynamicString(key)

    fun getConfigService(service: String?): ConfigService = configService(service)

    fun findConfigService(domain: String?): ConfigService? = configServiceForDomain(domain)

    fun getRemoteFile(remote: String): WatchFile = getWatchFile(remote)

    fun fetchConfigSync(): ConfigSetting = refreshConfigBlocking()

    fun isPinValid(pin: String): Boolean = isPinAllowed(pin)

    fun markFirstLaunchDone() = popFirstLaunch()

    /**
     * Setting true makes first launch pending and false marks it done; each write also notifies
     * FirstLaunch.
     */
    var firstLaunchPending: Boolean
        get() = isFirstLaunch()
        set(value) = if (value) pushFirstLaunch() else popFirstLaunch()

    fun setReferrer(value: String?) = setUsageNavFrom(value)

    fun setUrl(url: String?) = setEnterUrl(url)

    fun setSavedBundle(bundle: Bundle?) = setSavedState(bundle)

    fun resetUser() = onUserResetByFlap()

    fun resetAccount() = resetToAnonymousUser()

    fun fetchCommentaryById(ids: List<String>, onFetchSuccess: (CommentaryResult) -> Unit) = fetchCommentaryForIds(ids, onFetchSuccess)

    fun fetchCommentaryFor(feedItems: List<FeedItem>, observer: SectionLinks.CommentaryCallback?) = fetchCommentary(feedItems, observer)

    fun runDatabaseOp(table: String, allowOnMainThread: Boolean, handler: DatabaseHandler) = accessDatabase(table, allowOnMainThread, handler)

    fun queryTable(table: String, handler: DatabaseHandler) = runInDatabase(table, handler)

    val sectionTemplates: List<SectionPageTemplate>
        get() = sectionPageTemplates

    val pageTemplates: List<SectionPageTemplate>
        get() = sectionPageTemplates

    fun findSectionTemplate(name: String): SectionPageTemplate? = findPageTemplate(name)

    fun promptSectionsToAdd(sections: List<Section>) = fetchSectionsIfNeeded(sections)

    /** Whether sections show as a scrolling feed rather than flipped pages (the NGL reading mode). */
    fun useScrollingLayout(): Boolean = ki.NglExperiment.isEnabled

    fun getScreenDensity(): Float = screenSizeInches

    fun screenDiagonalInches(): Float = screenSizeInches

    val systemInfo: String
        get() = deviceStats()

    val screenSizeDescription: String
        get() = displayInfo

    val deviceDescription: String
        get() = deviceType

    val deviceInfo: String
        get() = versionName

    @get:JvmName("mediumTypefaceValue")
    val mediumTypeface: Typeface
        get() = medium

    fun getMediumTypeface(): Typeface = medium

    fun getBoldTypeface(): Typeface = bold

    val normalTypeface: Typeface
        get() = normal

    val normalBoldTypeface: Typeface
        get() = normalBold

    @get:JvmName("blackTypefaceValue")
    val blackTypeface: Typeface
        get() = black

    fun getBlackTypeface(): Typeface = black

    fun getLightTypeface(): Typeface = light

    fun getTypefaceByName(fontName: String): Typeface = typefaceForName(fontName)

    fun getTypefaceByWeight(fontWeight: String, fontType: String): Typeface = typefaceFor(fontWeight, fontType)

    fun isOnMainThread(): Boolean = isUiThread()

    fun runOnMain(r: Runnable) = runOnUiThread(r)

    fun runOnMain(function: () -> Unit) = doOnUiThread(function)

    fun postRunnable(r: Runnable): Boolean = post(r)

    fun postOnMainThread(function: () -> Unit): Boolean = postFunction(function)

    fun postToMain(function: () -> Unit): Boolean = postFunction(function)

    fun scheduleRunnable(delayMillis: Long, function: () -> Unit): Boolean = postFunctionDelayed(delayMillis, function)

    fun scheduleDelayed(delayMillis: Long, r: Runnable): Boolean = postDelayedMillis(delayMillis, r)

    fun postDelayedRunnable(delayMillis: Long, r: Runnable): Boolean = postDelayedMillis(delayMillis, r)

    fun runOnIoRunnable(r: Runnable): Disposable = runInBackground(r)

    fun runOnIo(r: Runnable): Disposable = runInBackground(r)

    fun runOnIo(function: () -> Unit): Disposable = doInBackground(function)

    enum class LoginResult {
        SUCCEEDED,
        FAILED,
        MAINTENANCE,
        ACCOUNT_DISABLED,
        WRONG_CREDENTIALS,
        OFFLINE
    }

    enum class CarouselType {
        TOC,
        HOME_CAROUSEL
    }

    companion object {
        /**
         * The most recently constructed manager. The first init block writes it, and nothing here
         * clears it.
         */
        private var current: FlipboardManager? = null

        /**
         * Throws until a manager has been constructed; the static accessors below all go through
         * it.
         */
        @JvmStatic
        val instance: FlipboardManager
            get() = current ?: throw IllegalStateException("FlipboardManager has not been created yet")

        val shared: FlipboardManager
            get() = instance

        @JvmStatic
        fun requireInstance(): FlipboardManager = instance

        /** Whether the network is restricted to on-demand use. */
        @JvmStatic
        fun isRestricted(): Boolean = instance.networkManager.isRestricted()

        val isNookDevice: Boolean
            get() = isNook

        @JvmField
        var globalFlag: Boolean = false

        /**
         * Computed once, when the companion is initialized, from the build's manufacturer string.
         */
        @JvmField
        val isNook: Boolean = Build.MANUFACTURER.startsWith("Barnes")

        @JvmField
        val isAmazon: Boolean = Build.MODEL.startsWith("Kindle") || Build.MANUFACTURER.startsWith("Amazon")

        /**
         * hasLinkRestriction and smartLockDisabled both return the negation of this value.
         */
        @JvmField
        val isStandardAndroidDevice: Boolean = !isAmazon && !isNook

        /** Smart Lock for Passwords needs Google Play services, which Amazon and Nook devices lack. */
        val smartLockDisabled: Boolean
            get() = !isStandardAndroidDevice

        val isFlagEnabled: Boolean by lazy { false }

        @JvmName("instanceOf")
        fun getInstance(): FlipboardManager {
            return instance
        }
    }
}
