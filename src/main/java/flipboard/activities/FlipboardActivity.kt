/*
 * Base activity that the app's screens extend, adding shared behavior on top of the platform
 * lifecycle. Lifecycle callbacks keep state that other code reads: whether the activity is resumed
 * and for how long, a registry of live activities, a custom tabs connection held between start and
 * stop, and a subject that emits resume, pause and destroy events for Rx streams to bind to.
 * setContentView wraps whatever content is set, optionally inside a bottom sheet, in a
 * three-finger issue-report layer. Activity results and permission answers come back through
 * request-code maps filled by the methods that start those requests. A chain of overridable name
 * getters supplies usage and navigation names.
 */
package flipboard.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import app.ads2.ActivityCallback
import flipboard.gui.dialog.AlertDialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.app.flipping.PageSnapshot
import flipboard.app.flipping.ScreenshotPool
import flipboard.gui.CustomToast
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.search.SearchPhoneActivity
import flipboard.jira.ReportIssueActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.GlobalPrefs.globalSharedPrefs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.subjects.PublishSubject
import lifecycle.LifecycleEvent
import res.R
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/** Base activity of the app: back handling, bottom sheet, toasts and progress dialogs, result callbacks and usage names. */
abstract class FlipboardActivity : AppCompatActivity() {

    /**
     * Listeners are asked newest first. Returning true consumes the back press, which stops the
     * remaining listeners and the default handling.
     */
    fun interface OnBackPressedListener {
        fun handleBackPress(): Boolean
    }

    /**
     * Registered per request code through startActivityForResultWithCallback and called at most
     * once, when the result for that code arrives.
     */
    fun interface ActivityResultCallback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Collects progress dialog settings; nothing appears until show is called or a stream built
     * with build is subscribed. progressDialogBuilder and each factory method return a new
     * builder, so settings never carry over from one dialog to the next.
     */
    inner class ProgressDialogBuilder {
        private var message: CharSequence? = null
        private var indeterminate = true
        private var cancelable = true
        /**
         * When true, show waits PROGRESS_DELAY_MS (500 ms), so work that ends sooner never flashes
         * a dialog.
         */
        private var delayed = false

        fun setMessage(messageRes: Int): ProgressDialogBuilder = apply { message = getString(messageRes) }

        fun setText(textRes: Int): ProgressDialogBuilder = setMessage(textRes)

        fun setIndeterminate(indeterminate: Boolean): ProgressDialogBuilder = apply { this.indeterminate = indeterminate }

        fun setCancelable(cancelable: Boolean): ProgressDialogBuilder = apply { this.cancelable = cancelable }

        fun setDelayed(delayed: Boolean): ProgressDialogBuilder = apply { this.delayed = delayed }

        fun show() {
            // Only one progress dialog exists per activity: any dialog that is showing or still
            // pending is cleared before this one is shown or scheduled.
            dismissProgressDialog()
            val showDialog = Runnable { showProgressDialog(this) }
            if (delayed) {
                // Kept so dismissProgressDialog can remove the callback. Dismissing within 500 ms
                // means the dialog never appears.
                pendingProgressDialog = showDialog
                mainHandler.postDelayed(showDialog, PROGRESS_DELAY_MS)
            } else {
                showDialog.run()
            }
        }

        /**
         * Ties the dialog to a stream. It is shown when the stream is subscribed and dismissed on
         * completion, error or disposal, since doFinally covers all three.
         */
        fun <T : Any> build(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
            upstream.doOnSubscribe { show() }.doFinally { dismissProgressDialog() }
        }

        /**
         * Reads the builder's fields when the dialog is shown, so setters called after show do not
         * change a dialog that already exists.
         */
        internal fun createDialog(): ProgressDialog = ProgressDialog(this@FlipboardActivity).apply {
            setMessage(message)
            isIndeterminate = indeterminate
            setCancelable(cancelable)
        }
    }

    /**
     * Lets RxJava 2 streams end with this activity, even though the lifecycle subject is an RxJava
     * 3 type.
     */
    inner class ActivityLifecycleProvider {
        /**
         * The returned transformer passes upstream items through until the subject emits DESTROY,
         * then completes the stream. PAUSE and RESUME events are filtered out.
         */
        fun <T : Any> bindToLifecycle(): io.reactivex.ObservableTransformer<T, T> = io.reactivex.ObservableTransformer { upstream ->
            upstream.takeUntil(io.reactivex.Observable.create<Any> { emitter ->
                val disposable = lifecycleSubject.filter { event -> event == LifecycleEvent.DESTROY }.subscribe { event -> emitter.onNext(event) }
                // Disposing downstream also drops the subscription to the lifecycle subject, so
                // streams that have ended leave no listener on it.
                emitter.setCancellable { disposable.dispose() }
            })
        }
    }

    /**
     * Set in onCreate from an extra that startActivityForResult adds to intents aimed at this
     * app's own package. When it is true, navigateUp finishes the activity instead of opening the
     * home screen.
     */
    @JvmField
    var launchedByFlipboard = false

    @JvmField
    var openedFromSeneca = false

    /**
     * Gates the edge-swipe back gesture. setSheetTouchMode changes it temporarily, and
     * restoreTouchState puts the earlier value back.
     */
    @JvmField
    var interactive = true

    /**
     * True from onResumeFragments until the next onPause.
     */
    @JvmField
    var fragmentsResumed = false

    /** Milliseconds spent resumed before the current resumed stretch. */
    @JvmField
    var activeTime = 0L

    /** When the current resumed stretch began (System.currentTimeMillis), or 0 while paused. */
    @JvmField
    var resumeTime = 0L

    /** Whether a fling from the left edge closes the activity. */
    @JvmField
    var swipeToExitEnabled = true

    /** When false, the activity finishes without the window animation. */
    var useDefaultTransition = true

    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.getInstance()

    @JvmField
    val prefs: SharedPreferences = globalSharedPrefs

    lateinit var bottomSheet: BottomSheetLayout

    /**
     * Read only by setContentView. It must therefore be set before the content is set for that
     * content to be placed in the bottom sheet.
     */
    @set:JvmName("assignBottomSheetEnabled")
    var isBottomSheetEnabled = false

    /**
     * A second name for isBottomSheetEnabled; its JVM getter and setter are both named
     * bottomSheetEnabled.
     */
    var bottomSheetEnabled: Boolean
        @JvmName("bottomSheetEnabled") get() = isBottomSheetEnabled
        @JvmName("bottomSheetEnabled") set(value) {
            isBottomSheetEnabled = value
        }

    /**
     * Setting this reapplies the orientation at once, without waiting for the next onCreate.
     */
    var lockEnabled = true
        set(value) {
            field = value
            applyOrientation()
        }

    /**
     * Set by finish before the platform call, so it reads true from that moment on.
     */
    var finishing = false
        private set

    var resumed = false
        private set

    val isFragmentsResumed: Boolean
        get() = fragmentsResumed

    @set:JvmName("assignFlipView")
    var flipView: View? = null

    /**
     * Non-null only while the custom tabs service is connected, between onStart and onStop.
     */
    var customTabsSession: CustomTabsSession? = null
        private set

    /**
     * Called once when a custom tab opened through the session is hidden, then cleared. It must be
     * set again before each tab that needs it.
     */
    var customTabsSessionListener: (() -> Unit)? = null

    val bottomSheetLayout: BottomSheetLayout
        get() = bottomSheet

    /**
     * The platform content frame. requireViewById throws rather than returning null if the frame
     * is missing.
     */
    val contentView: ViewGroup
        get() = ActivityCompat.requireViewById(this, android.R.id.content)

    /**
     * The view last passed to setContentView (for a layout resource, the inflated root), falling
     * back to the content frame. The issue-report wrapper placed around that view is never
     * returned.
     */
    @get:JvmName("contentView2")
    val contentView2: View
        get() = userContentView ?: contentView

    open val rootView: View
        get() = contentView

    val toolbar: FLToolbar?
        get() = findViewById(R.id.toolbar)

    /**
     * Created on first use and then reused, so successive toasts all go through one CustomToast.
     */
    @get:JvmName("toaster")
    val toaster: CustomToast
        get() = toast ?: CustomToast(this).also { toast = it }

    @get:JvmName("progressDialogBuilder")
    val progressDialogBuilder: ProgressDialogBuilder
        get() = ProgressDialogBuilder()

    /**
     * Snapshots the registered flip view, or the content view if there is none, onto the theme's
     * background color.
     */
    val currentFlipPage: PageSnapshot?
        get() {
            val page = flipView ?: contentView2
            return ScreenshotPool.getInstance(this, themeBackgroundColor()).screenshotInto(page)
        }

    open val reportSection: Section?
        get() = null

    open val reportFeedItems: List<FeedItem>?
        get() = null

    /**
     * Navigation and usage names fall through a chain of open getters that ends at getViewName,
     * the class's simple name. Overriding any link changes every name above it. For example, a
     * subclass that overrides only getUsageTag to return image_popup gets image_popup from
     * getPageName, nav and getNavFrom.
     */
    open val reportNavFrom: String?
        get() = getNavFrom()

    protected open val reportSource: String?
        get() = nav

    open val nav: String
        get() = referringPage

    open val referringPage: String
        get() = getPageName()

    /**
     * Posts delayed progress dialogs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Emits RESUME, PAUSE and DESTROY, then completes after DESTROY. As a PublishSubject it gives
     * a subscriber only the events that follow its subscription.
     */
    private val lifecycleSubject = PublishSubject.create<LifecycleEvent>()
    /**
     * Kept in registration order; onBackPressed walks it from the end.
     */
    private val backPressedListeners = ArrayList<OnBackPressedListener>()
    /**
     * Result callbacks by request code, used when createViewModel returns no ActivityViewModel.
     */
    private val resultCallbacks = HashMap<Int, ActivityResultCallback>()
    /**
     * One subject per outstanding permission request, removed when the answer for it arrives.
     */
    private val permissionRequests = HashMap<Int, PublishSubject<Boolean>>()
    private var nextPermissionRequestCode = 1
    private var userContentView: View? = null
    /**
     * Uri of the last screenshot taken by the issue-report gesture, which reportIssue passes
     * along. It is null until a capture happens.
     */
    private var reportScreenshot: android.net.Uri? = null
    private var toast: CustomToast? = null
    private var progressDialog: ProgressDialog? = null
    private var pendingProgressDialog: Runnable? = null
    private var fullScreenMode = false
    /**
     * Value of interactive before the first setSheetTouchMode call, or null when no temporary
     * touch mode is active.
     */
    private var savedInteractive: Boolean? = null
    private var restoreTouchOnUp = false
    private var customTabsConnection: CustomTabsServiceConnection? = null
    /**
     * Built on first touch, because its listener reads ViewConfiguration from this activity.
     */
    private val swipeBackDetector by lazy { GestureDetector(this, SwipeBackListener()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added here and removed in onDestroy, so forEachActivity sees every instance that has
        // been created and not yet destroyed, including paused and stopped ones.
        liveActivities.add(this)
        launchedByFlipboard = intent.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false)
        openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false)
        // Created for every activity, so bottomSheet is initialized even when the bottom sheet is
        // never enabled.
        bottomSheet = BottomSheetLayout(this)
        applyOrientation()
        // Fullscreen is applied here and again in onResume, so a changed fullscreen preference
        // takes effect the next time an activity resumes.
        applyFullscreen()
    }

    override fun onStart() {
        super.onStart()
        FlipboardManager.instance.registerActivity(this)
        // Bound on start and unbound in onStop, so the connection exists only while the activity
        // is visible.
        bindCustomTabsService()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        resumeTime = System.currentTimeMillis()
        applyFullscreen()
        lifecycleSubject.onNext(LifecycleEvent.RESUME)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        fragmentsResumed = true
    }

    override fun onPause() {
        resumed = false
        // The guard stops a pause with no matching resume from adding time. Example: resumed at
        // 10,000 ms and paused at 13,500 ms adds 3,500 ms to activeTime and resets resumeTime to
        // 0.
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime
            resumeTime = 0L
        }
        fragmentsResumed = false
        lifecycleSubject.onNext(LifecycleEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        // Only a connection that bound successfully is stored, so unbindService is called only for
        // real bindings.
        customTabsConnection?.let { unbindService(it) }
        customTabsConnection = null
        customTabsSession = null
        FlipboardManager.instance.unregisterActivity(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Closes any progress dialog, or cancels a pending one, before the window goes away.
        dismissProgressDialog()
        liveActivities.remove(this)
        // DESTROY is emitted before completion so that streams bound through
        // ActivityLifecycleProvider end.
        lifecycleSubject.onNext(LifecycleEvent.DESTROY)
        lifecycleSubject.onComplete()
        super.onDestroy()
    }

    override fun finish() {
        finishing = true
        super.finish()
        // Must follow super.finish for the zero animations to replace the exit transition.
        if (!useDefaultTransition) {
            overridePendingTransition(0, 0)
        }
    }

    override fun setContentView(layoutResID: Int) {
        // The layout is inflated without being attached and is then sent through the view
        // overload. That overload places it in the sheet at match-parent size.
        if (isBottomSheetEnabled) {
            setContentView(layoutInflater.inflate(layoutResID, bottomSheet, false))
        } else {
            super.setContentView(layoutResID)
            // After super.setContentView, the content frame's first child is the inflated root. It
            // is remembered here before addIssueReporter wraps it.
            userContentView = contentView.getChildAt(0)
            addIssueReporter()
        }
    }

    override fun setContentView(view: View) {
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        userContentView = view
        if (isBottomSheetEnabled) {
            // The sheet is reused, so its old content is removed first. It is also detached from
            // any earlier parent, because a view can have only one parent.
            bottomSheet.removeAllViews()
            bottomSheet.addView(view, params)
            (bottomSheet.parent as? ViewGroup)?.removeView(bottomSheet)
            super.setContentView(bottomSheet)
        } else {
            (view.parent as? ViewGroup)?.removeView(view)
            super.setContentView(view, params)
        }
        // Every content change wraps the new content again; super.setContentView has already
        // replaced the earlier wrapper.
        addIssueReporter()
    }

    /** Puts the content in a TelescopeLayout: a press and hold with three fingers (two still pinch) captures the screen and reports an issue with it. */
    private fun addIssueReporter() {
        val telescope = com.mattprecious.telescope.TelescopeLayout(this)
        telescope.setPointerCount(3)
        telescope.setScreenshotMode(com.mattprecious.telescope.ScreenshotMode.CANVAS)
        telescope.setLens(object : com.mattprecious.telescope.Lens() {
            override fun onCapture(screenshot: java.io.File?) {
                reportScreenshot = screenshot?.let { android.net.Uri.fromFile(it) }
                reportIssue(reportSection, reportFeedItems)
            }
        })
        // Each pass takes index 0, so the remaining children shift down until the frame is empty,
        // and their order is kept inside the wrapper.
        while (contentView.childCount > 0) {
            val child = contentView.getChildAt(0)
            contentView.removeViewAt(0)
            telescope.addView(child)
        }
        contentView.addView(telescope, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Only explicit intents that target this package are marked. Implicit intents have no
        // component and go out unchanged.
        if (intent.component?.packageName == packageName) {
            intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true)
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A callback stored on the ActivityViewModel takes precedence. It is taken out by
        // replacing the map with a copy that lacks that code.
        val viewModel = createViewModel() as? ActivityViewModel
        val pageStates = viewModel?.pageStates
        val callback = if (pageStates != null && requestCode in pageStates) {
            viewModel?.pageStates = pageStates - requestCode
            pageStates[requestCode]
        } else {
            // Removing the entry means each callback runs at most once. An unknown request code
            // calls nothing.
            resultCallbacks.remove(requestCode)
        }
        callback?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequests.remove(requestCode)?.let {
            // An empty result array counts as denied, and every requested permission must be
            // granted for true.
            it.onNext(grantResults.isNotEmpty() && grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED })
            // Completing makes each request emit exactly one value.
            it.onComplete()
        }
    }

    override fun onBackPressed() {
        // reversed works on a copy, so a listener may remove itself while it is being asked.
        for (listener in backPressedListeners.reversed()) {
            if (listener.handleBackPress()) {
                return
            }
        }
        // onBackNotHandled runs only when no listener consumed the press, and it runs after the
        // default handling.
        super.onBackPressed()
        onBackNotHandled()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (interactive && swipeToExitEnabled) {
            // The detector sees every event before the views do and never consumes it. A
            // qualifying fling calls onBackPressed alongside normal dispatch.
            swipeBackDetector.onTouchEvent(ev)
        }
        // Shared flag, true for every action other than up or cancel, including move and
        // extra-pointer events.
        FlipboardManager.instance.isTouchingScreen = ev.actionMasked != MotionEvent.ACTION_UP && ev.actionMasked != MotionEvent.ACTION_CANCEL
        val handled = super.dispatchTouchEvent(ev)
        // A temporary touch mode requested with restoreOnTouchUp ends when the gesture ends, after
        // the views have received the up event.
        if (restoreTouchOnUp && (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)) {
            restoreTouchState()
        }
        return handled
    }

    protected open fun onBackNotHandled() {
    }

    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners.add(listener)
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        backPressedListeners.remove(listener)
    }

    fun setBottomSheetEnabled(enabled: Boolean) {
        isBottomSheetEnabled = enabled
    }

    fun setFlipView(view: View?) {
        flipView = view
    }

    /**
     * Does the same as setFlipView.
     */
    fun setFlipLifecycle(view: View?) {
        flipView = view
    }

    fun getContentView2(): View = contentView2

    fun getToaster(): CustomToast = toaster

    fun getProgressDialogBuilder(): ProgressDialogBuilder = progressDialogBuilder

    /**
     * This method and the next two each return a fresh builder, the same as progressDialogBuilder.
     */
    fun newProgressBuilder(): ProgressDialogBuilder = ProgressDialogBuilder()

    fun progressBuilder(): ProgressDialogBuilder = ProgressDialogBuilder()

    fun loadingIndicator(): ProgressDialogBuilder = ProgressDialogBuilder()

    fun showDialog(dialog: Dialog) {
        // The dialog is not shown when the activity is finishing or destroyed, and the caller gets
        // no signal of this.
        if (!isFinishing && !isDestroyed) {
            dialog.show()
        }
    }

    fun dismissDialog(dialog: DialogInterface) {
        // An interface that is not a Dialog is always dismissed; a Dialog is dismissed only while
        // it is showing.
        if (dialog !is Dialog || dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun dismissProgressDialog() {
        pendingProgressDialog?.let { mainHandler.removeCallbacks(it) }
        pendingProgressDialog = null
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }

    /**
     * Returns null without showing anything when the activity is finishing or destroyed.
     */
    fun showAlertDialog(builder: AlertDialog.Builder): AlertDialog? {
        if (isFinishing || isDestroyed) {
            return null
        }
        return builder.show()
    }

    /**
     * The message comes before the title in the parameters. The buttons use the platform OK and
     * Cancel strings.
     */
    fun createAlertDialog(messageRes: Int, titleRes: Int): AlertDialogFragment {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(titleRes)
        dialog.setMessageRes(messageRes)
        dialog.setPositiveButtonRes(android.R.string.ok)
        dialog.setNegativeButtonRes(android.R.string.cancel)
        return dialog
    }

    fun startActivityForResultWithCallback(intent: Intent, requestCode: Int, callback: ActivityResultCallback) {
        val viewModel = createViewModel() as? ActivityViewModel
        if (viewModel != null) {
            // Registering a request code that is already present replaces its callback, in the
            // view model's map and in the local map alike.
            viewModel.pageStates = (viewModel.pageStates ?: emptyMap()) + (requestCode to callback)
        } else {
            resultCallbacks[requestCode] = callback
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * Emits true at once when the permission is already granted. Otherwise it emits a single value
     * once onRequestPermissionsResult arrives for this code.
     */
    fun requestPermissionAsync(permission: String): Observable<Boolean> {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        val requestCode = nextPermissionRequestCode
        // Codes cycle from 1 to 0xffff. 65535 % 65535 is 0, so the code after 65535 is 1 again,
        // and 0 is never used.
        nextPermissionRequestCode = nextPermissionRequestCode % 0xffff + 1
        val result = PublishSubject.create<Boolean>()
        permissionRequests[requestCode] = result
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        return result
    }

    fun isActive(): Boolean = !isFinishing && !isDestroyed

    /**
     * hide stops callers from casting back to the subject and emitting events themselves;
     * lifecycleEvents returns the same stream.
     */
    fun lifecycle(): Observable<LifecycleEvent> = lifecycleSubject.hide()

    fun lifecycleEvents(): Observable<LifecycleEvent> = lifecycleSubject.hide()

    fun lifecycleProvider(): ActivityLifecycleProvider = ActivityLifecycleProvider()

    fun setupToolbar(toolbar: FLToolbar) {
        toolbar.setupToolbar()
    }

    /** Sets up this activity's own toolbar with the given navigation options. */
    fun setupToolbar(navigationEnabled: Boolean, upText: Boolean) {
        // Does nothing when the layout has no view with the toolbar id.
        val toolbar = toolbar ?: return
        toolbar.setNavigationOptions(navigationEnabled, upText, null)
        setupToolbar(toolbar)
    }

    open fun onNavigationClick() {
        navigateUp()
    }

    fun navigateUp() {
        // In-app launches return to the previous screen. Any other launch opens the home screen
        // and finishes, passing getNavFrom, or nav if that is null, as the source.
        if (launchedByFlipboard) {
            finish()
        } else {
            launchHomeIntent(createHomeIntent(getNavFrom() ?: nav))
        }
    }

    fun createHomeIntent(navFrom: String): Intent = LaunchActivity.createIntent(this, navFrom)

    fun launchHomeIntent(intent: Intent) {
        startActivity(intent)
        finish()
    }

    fun openSearch(searchTerm: String?, navFrom: String?) {
        SearchPhoneActivity.launch(this, searchTerm)
    }

    fun setSheetTouchMode(interactive: Boolean, restoreOnTouchUp: Boolean) {
        // Only the first call saves the value, so nested calls still restore the value from before
        // any temporary mode. Example: with interactive true, setSheetTouchMode(false, false)
        // saves true, and a later setSheetTouchMode(false, true) keeps it; on the next finger up,
        // interactive becomes true again.
        if (savedInteractive == null) {
            savedInteractive = this.interactive
        }
        this.interactive = interactive
        restoreTouchOnUp = restoreOnTouchUp
    }

    fun restoreTouchState() {
        // Leaves interactive unchanged when nothing was saved.
        savedInteractive?.let { interactive = it }
        savedInteractive = null
        restoreTouchOnUp = false
    }

    fun onItemActivated(interactive: Boolean, restoreOnTouchUp: Boolean) {
        setSheetTouchMode(interactive, restoreOnTouchUp)
    }

    fun onItemDeactivated() {
        restoreTouchState()
    }

    protected open fun applyOrientation() {
        // Phones are locked to portrait while lockEnabled is true. Tablets are always left
        // unspecified.
        requestedOrientation = if (lockEnabled && !flipboardManager.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun setFullScreenMode(enabled: Boolean) {
        fullScreenMode = enabled
        applyFullscreen()
    }

    fun applyFullscreen() {
        // Either this activity's own mode or the app-wide fullscreen preference turns fullscreen
        // on; both must be off to clear it.
        if (fullScreenMode || prefs.getBoolean(PREF_FULLSCREEN, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun configureWindow(keepScreenOn: Boolean) {
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Sends the latest issue-report screenshot, if there is one, along with the section, the items
     * and reportSource.
     */
    open fun reportIssue(section: Section?, items: List<FeedItem>?) {
        ReportIssueActivity.start(this, section, items, reportSource, reportScreenshot)
    }

    /**
     * A subclass that returns an ActivityViewModel here moves result callbacks onto it. The
     * default null keeps them in resultCallbacks.
     */
    open fun createViewModel(): ViewModel? = provideViewModel()

    open fun provideViewModel(): ViewModel? = null

    open fun getNavFrom(): String? = nav

    open fun getPageName(): String = screenName()

    open fun screenName(): String = getScreenName()

    open fun getScreenName(): String = getUsageName()

    open fun getUsageName(): String = getUsageKey()

    open fun getUsageKey(): String = usageActivityName()

    open fun usageActivityName(): String = getUsageType()

    open fun getUsageType(): String = getPageId()

    open fun getPageId(): String = getUsageTag()

    open fun getUsageTag(): String = getNavName()

    open fun getNavName(): String = getViewName()

    open fun getViewName(): String = javaClass.simpleName

    private fun showProgressDialog(builder: ProgressDialogBuilder) {
        // Cleared first, so a later dismiss does not try to remove a callback that has already
        // run.
        pendingProgressDialog = null
        // A delayed show can fire after the activity has begun finishing, and in that case it is
        // skipped.
        if (isFinishing || isDestroyed) {
            return
        }
        progressDialog = builder.createDialog().also { it.show() }
    }

    private fun themeBackgroundColor(): Int {
        val value = TypedValue()
        // The resolved colorBackground value, or 0 (transparent) when the theme does not define
        // it.
        return if (theme.resolveAttribute(android.R.attr.colorBackground, value, true)) value.data else 0
    }

    private fun bindCustomTabsService() {
        // getPackageName returns null when no installed browser supports custom tabs, and then
        // nothing is bound.
        val browserPackage = CustomTabsClient.getPackageName(this, null) ?: return
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // Asks the browser to warm up ahead of any tab launch.
                client.warmup(0)
                customTabsSession = client.newSession(object : CustomTabsCallback() {
                    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                        // Reacts only to TAB_HIDDEN. The listener runs on the UI thread, once for
                        // each time it is set.
                        if (navigationEvent == TAB_HIDDEN) {
                            runOnUiThread {
                                customTabsSessionListener?.invoke()
                                customTabsSessionListener = null
                            }
                        }
                    }
                })
            }

            override fun onServiceDisconnected(name: ComponentName) {
                customTabsSession = null
            }
        }
        if (CustomTabsClient.bindCustomTabsService(this, browserPackage, connection)) {
            customTabsConnection = connection
        }
    }

    private inner class SwipeBackListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Four times the system minimum fling velocity, so slow drags do not close the activity.
         */
        private val minFlingVelocity = ViewConfiguration.get(this@FlipboardActivity).scaledMinimumFlingVelocity * SWIPE_BACK_VELOCITY_FACTOR

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val start = e1 ?: return false
            val dx = e2.x - start.x
            val dy = e2.y - start.y
            // Three checks must all pass: the fling starts in the left 15% of the content width,
            // moves right more than twice its vertical distance, and is fast enough. Example: on
            // content 1080 px wide, the start x must be below 162, and dx 300 with dy 100 passes
            // because 300 > 200.
            if (start.x < contentView.width * SWIPE_BACK_EDGE_FRACTION && dx > abs(dy) * 2 && velocityX > minFlingVelocity) {
                onBackPressed()
                return true
            }
            return false
        }
    }

    companion object {
        const val widgetTypeExtra = "widget_type"
        const val widgetTapTypeExtra = "widget_tap_type"

        private const val EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity"
        private const val PREF_FULLSCREEN = "fullscreen"
        private const val PROGRESS_DELAY_MS = 500L
        private const val SWIPE_BACK_EDGE_FRACTION = 0.15f
        private const val SWIPE_BACK_VELOCITY_FACTOR = 4

        /**
         * Copy-on-write, so forEachActivity iterates a snapshot, and callbacks may start or
         * destroy activities while it runs.
         */
        private val liveActivities = CopyOnWriteArrayList<FlipboardActivity>()

        /**
         * Calls back only for live activities of the given class or its subclasses, in the order
         * they were created.
         */
        @JvmStatic
        fun <T : FlipboardActivity> forEachActivity(activityClass: Class<T>, callback: ActivityCallback<T>) {
            for (activity in liveActivities) {
                if (activityClass.isInstance(activity)) {
                    callback.call(activityClass.cast(activity))
                }
            }
        }
    }
}
