/*
 * Mostly stateless helpers, sharing three pieces of state: a main-thread handler for posted work,
 * display metrics taken from system resources that every screen-size and unparameterised dp
 * conversion here reads, and a cached pair of user-agent strings. Many public methods only forward
 * to one implementation, so a change there reaches all of its aliases. Context lookups walk
 * wrapper chains, view helpers walk the parent chain toward an ancestor, and intent helpers query
 * the package manager before anything starts.
 */
package app.android.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import java.io.File
import kotlin.math.roundToInt

/** Screen, keyboard, view, color and intent helpers used around the app's sheets and pages. */
object BottomSheetUtil {
    private const val TAG = "BottomSheetUtil"

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The first value is the WebView default agent and the second is the http.agent system
     * property. It stays null until a WebView agent has been read.
     */
    private var userAgents: Pair<String?, String?>? = null

    @JvmStatic
    var displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics

    @JvmStatic
    val sheetHeight: Int
        get() = getScreenHeight() * 2 / 3

    @JvmStatic
    fun sheetHeight(): Int = sheetHeight

    @JvmStatic
    fun peekSheetTranslation(): Float = sheetHeight.toFloat()

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun screenWidth(): Int = getScreenWidth()

    @JvmStatic
    fun screenHeight(): Int = getScreenHeight()

    @JvmStatic
    fun screenWidthPx(): Int = getScreenWidth()

    @JvmStatic
    fun getDeviceWidth(): Int = getScreenWidth()

    @JvmStatic
    fun getDeviceHeight(): Int = getScreenHeight()

    @JvmStatic
    fun referenceHeight(): Int = getScreenHeight()

    @JvmStatic
    fun getCarouselHeight(): Int = getScreenHeight()

    @JvmStatic
    fun getDisplayWidth(activity: Activity): Int = realMetrics(activity).widthPixels

    @JvmStatic
    fun getDisplayLength(activity: Activity): Int = realMetrics(activity).heightPixels

    @Suppress("DEPRECATION")
    private fun realMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        // Real metrics include the system bar areas, which the shared displayMetrics may leave
        // out.
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int = androidDimen(context.resources, "status_bar_height")

    @JvmStatic
    fun getNavigationBarHeight(activity: Activity, orientation: Int): Int {
        // Portrait reads the portrait dimen. Any other orientation value, undefined included,
        // reads the landscape one.
        val name = if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape"
        return androidDimen(activity.resources, name)
    }

    private fun androidDimen(resources: Resources, name: String): Int {
        // The dimen is looked up by name among the platform's own resources. An unknown name gives
        // id 0, and the result is then 0 px.
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun getBackgroundColor(index: Int, activity: Activity): Int =
        getDisplayLength(activity) - getStatusBarHeight(activity)

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.5 gives 40 px.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    /**
     * 45 px at density 2 is 22.5, which rounds to 23.
     */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun toPx(dp: Float): Int = (dp * displayMetrics.density).roundToInt()

    /**
     * The result is capped at the screen width. At density 3 on a 1080-px screen, 400 dp gives
     * 1200 px, which is returned as 1080.
     */
    @JvmStatic
    fun toWidthPx(dp: Float): Int = minOf(toPx(dp), getScreenWidth())

    @JvmStatic
    fun toHeightPx(dp: Float, maxHeight: Int): Int = minOf(toPx(dp), maxHeight)

    @JvmStatic
    fun fitHeightPx(dp: Float, maxHeight: Int): Int = toHeightPx(dp, maxHeight)

    @JvmStatic
    fun aspectScale(width: Int, height: Int): Float {
        // A zero or negative size returns 1, which avoids dividing by zero.
        if (width <= 0 || height <= 0) {
            return 1f
        }
        val density = displayMetrics.density
        val widthScale = getScreenWidth() / density / width
        val heightScale = getScreenHeight() / density / height
        // Each scale is the screen size in dp divided by the given size, and the result is capped
        // at 1 so content only shrinks. A 1080x1920 px screen at density 3 is 360x640 dp, so
        // 720x480 gives min(1, 0.5, 1.33) = 0.5.
        return minOf(1f, widthScale, heightScale)
    }

    /**
     * Draws the first color over the second using the first color's alpha.
     */
    @JvmStatic
    fun blendColors(color1: Int, color2: Int): Int = ColorUtils.compositeColors(color1, color2)

    @JvmStatic
    fun blendColor(overlayColor: Int, baseColor: Int): Int = ColorUtils.compositeColors(overlayColor, baseColor)

    /**
     * Mixes the channels linearly: 0 gives fromColor, 1 gives toColor.
     */
    @JvmStatic
    fun blendColors(fromColor: Int, toColor: Int, fraction: Float): Int = ColorUtils.blendARGB(fromColor, toColor, fraction)

    @JvmStatic
    fun interpolateColor(fromColor: Int, toColor: Int, fraction: Float): Int = ColorUtils.blendARGB(fromColor, toColor, fraction)

    private fun inputMethodManager(context: Context): InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // Prefers the focused view, then the window's decor view. With neither, it returns without
        // touching the input method service.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        inputMethodManager(activity)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun hideSoftInputKeyboard(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun dismiss(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun expand(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun handleNeutral(activity: Activity) = hideKeyboard(activity)

    @JvmStatic
    fun showKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        inputMethodManager(activity)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun showKeyboard(activity: Activity, view: View, flags: Int) = showSoftKeyboard(activity, view, flags)

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        // Focus is requested first because showSoftInput acts on a focused view.
        view.requestFocus()
        inputMethodManager(context)?.showSoftInput(view, flags)
    }

    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var current = context
        // Follows baseContext links until it reaches an Activity. A chain that ends in a plain
        // context, as an application's does, gives null.
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    @JvmStatic
    fun unwrapContext(context: Context?): Activity? = findActivity(context)

    @JvmStatic
    fun unwrapActivityContext(context: Context?): Activity? = findActivity(context)

    @JvmStatic
    fun <T> findAncestor(view: View, ancestorClass: Class<T>): T? {
        // The search starts at the parent, so the view itself is never matched. Non-view parents
        // up to the root are tested too.
        var parent = view.parent
        while (parent != null) {
            if (ancestorClass.isInstance(parent)) {
                return ancestorClass.cast(parent)
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * isShown requires the view and all its ancestors to be visible. The rect check adds that some
     * part of the view lies in the visible area.
     */
    @JvmStatic
    fun isViewOnScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    @JvmStatic
    fun getOffsetInAncestor(view: View, ancestor: View, out: IntArray?): IntArray {
        // Reuses out only when it has at least two slots, otherwise allocates a new array. Both
        // slots are reset before summing.
        val offset = if (out != null && out.size >= 2) out else IntArray(2)
        offset[0] = 0
        offset[1] = 0
        var current: View? = view
        while (current != null && current !== ancestor) {
            // Each step adds the view's left and top, minus its own scroll, plus its translation
            // truncated to int. If ancestor is not above the view, the sum runs to the root.
            offset[0] += current.left - current.scrollX + current.translationX.toInt()
            offset[1] += current.top - current.scrollY + current.translationY.toInt()
            current = current.parent as? View
        }
        return offset
    }

    @JvmStatic
    fun viewsNotContainingView(view: View, ancestor: View): MutableList<View> {
        val result = ArrayList<View>()
        var child: View = view
        // At each level from the view up to ancestor, the siblings of the current child are
        // collected, so views on the path itself are left out. The walk stops early at a parent
        // that is not a ViewGroup.
        while (child !== ancestor) {
            val parent = child.parent as? ViewGroup ?: break
            for (i in 0 until parent.childCount) {
                val sibling = parent.getChildAt(i)
                if (sibling !== child) {
                    result.add(sibling)
                }
            }
            child = parent
        }
        return result
    }

    @JvmStatic
    fun setClipChildrenUpTo(view: View, ancestor: View, clip: Boolean) {
        var parent = view.parent as? ViewGroup
        while (parent != null) {
            // Applies to each ViewGroup from the direct parent up to and including ancestor. If
            // ancestor is not above the view, every ViewGroup parent up to the root is changed.
            parent.clipChildren = clip
            parent.clipToPadding = clip
            if (parent === ancestor) {
                break
            }
            parent = parent.parent as? ViewGroup
        }
    }

    @JvmStatic
    fun swapViews(view: View, ancestor: View, clip: Boolean) = setClipChildrenUpTo(view, ancestor, clip)

    @JvmStatic
    fun setImportantForAccessibility(view: View, mode: Int) {
        view.importantForAccessibility = mode
    }

    @JvmStatic
    fun shakeView(view: View): Animator {
        val distance = 8 * view.resources.displayMetrics.density
        // The swing is 8 dp in pixels: at density 2 it goes ±16 px twice, then ±8 px, and ends at
        // 0 over 400 ms. The caller must start the returned animator.
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, distance / 2, -distance / 2, 0f)
            .setDuration(400)
    }

    @JvmStatic
    fun createErrorAnimation(view: View): Animator = shakeView(view)

    @JvmStatic
    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    @JvmStatic
    fun setTextResource(textView: TextView, resId: Int) {
        textView.setText(resId)
    }

    @JvmStatic
    fun send(textView: TextView, text: CharSequence?) = setDescriptionOrHide(textView, text)

    @JvmStatic
    fun setDescriptionOrHide(textView: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            // GONE takes the view out of layout, and any earlier text is left in place.
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun setFormattedText(textView: TextView, text: String?) =
        setDescriptionOrHide(textView, if (text.isNullOrEmpty()) null else fromHtml(text))

    @JvmStatic
    @Suppress("DEPRECATION")
    fun fromHtml(html: String): Spanned = Html.fromHtml(html)

    @JvmStatic
    fun concat(first: String?, second: String?): String = first.orEmpty() + second.orEmpty()

    @JvmStatic
    fun findUrls(text: CharSequence?, start: Int): List<String> {
        // A start at or past the end returns an empty list, and a negative start is clamped to 0
        // below.
        if (text == null || start >= text.length) {
            return emptyList()
        }
        val urls = ArrayList<String>()
        val matcher = Patterns.WEB_URL.matcher(text)
        var from = maxOf(start, 0)
        // Each search resumes where the last match ended, so matches do not overlap and come back
        // in text order.
        while (from < text.length && matcher.find(from)) {
            urls.add(matcher.group())
            from = matcher.end()
        }
        return urls
    }

    private fun applyTextPaint(paint: Paint) {
        // Adds anti-aliasing and subpixel text to the paint's existing flags and keeps the others.
        paint.flags = paint.flags or Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
    }

    @JvmStatic
    fun initPaint(context: Context, paint: Paint) = applyTextPaint(paint)

    @JvmStatic
    fun applyPaintFlags(context: Context, paint: Paint) = applyTextPaint(paint)

    @JvmStatic
    fun setupPaint(context: Context, paint: Paint) = applyTextPaint(paint)

    @JvmStatic
    fun applyPaintStyle(context: Context, paint: Paint) = applyTextPaint(paint)

    @JvmStatic
    fun getCacheFile(context: Context, directoryName: String, fileName: String): File? {
        val directory = File(context.cacheDir, directoryName)
        // Creates the directory under the app cache when it is missing. It returns null only when
        // the directory is absent and cannot be made. The file itself is not created.
        if (!directory.isDirectory && !directory.mkdirs()) {
            return null
        }
        return File(directory, fileName)
    }

    @JvmStatic
    fun createCacheFile(context: Context, directoryName: String, fileName: String): File? =
        getCacheFile(context, directoryName, fileName)

    @JvmStatic
    fun createFile(context: Context, directoryName: String, fileName: String): File? =
        getCacheFile(context, directoryName, fileName)

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        // The text is used as both the clip label and the clip content. Without a clipboard
        // service, nothing happens.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean = canHandleIntent(context, intent)

    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // A context that is not an Activity needs NEW_TASK to start one. A missing handler is
        // logged rather than thrown.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No activity to open $uri", e)
        }
    }

    @JvmStatic
    fun open(context: Context, uri: Uri) = openUri(context, uri)

    @JvmStatic
    fun createAppIntent(context: Context, url: String, chooserTitle: String?, blacklist: List<String>?): Intent? {
        val packageManager = context.packageManager
        // Packages that handle a generic web URL count as browsers and are excluded, along with
        // this app and blacklisted packages. What remains are apps that claim this URL
        // specifically.
        val browsers = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0)
            .map { it.activityInfo.packageName }
            .toSet()
        val apps = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(url)), PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo }
            .filter { it.packageName != context.packageName && it.packageName !in browsers && blacklist?.contains(it.packageName) != true }
        if (apps.isEmpty()) {
            return null
        }
        val targets = apps.map { Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(it.packageName, it.name) }
        // A single app gets its own intent. Three apps give a chooser whose target is the first
        // app's intent, with the other two as initial intents.
        if (targets.size == 1) {
            return targets[0]
        }
        return Intent.createChooser(targets[0], chooserTitle)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.drop(1).toTypedArray())
    }

    @JvmStatic
    fun getDeviceId(context: Context): String =
        android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""

    @JvmStatic
    fun isBundleInstalled(context: Context): Boolean =
        (context.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0

    @JvmStatic
    fun evaluateJavascript(webView: WebView, script: String) = runOnMainThread { webView.evaluateJavascript(script, null) }

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the work runs before this call returns. From other threads it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) = runOnMainThread(runnable)

    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    @JvmStatic
    fun trace(where: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Warns with the thread name and a stack trace, without throwing or stopping the
            // caller.
            Log.w(TAG, "$where called off the main thread", IllegalStateException(Thread.currentThread().name))
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun enterFullscreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Hides both the status and navigation bars, and sticky immersive lets the bars reappear
        // briefly on a swipe.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun exitFullscreen(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Clears every system UI flag, including any that were not set by enterFullscreen.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    @JvmStatic
    @Synchronized
    fun userAgentPair(context: Context): Pair<String?, String?> {
        // Synchronized, so the cache is checked and filled by one caller at a time, and a cached
        // pair is returned as is.
        userAgents?.let { return it }
        val webViewAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            Log.w(TAG, "No WebView user agent", e)
            null
        }
        // The pair is cached only when the WebView agent was read. After a failure, each call
        // retries and returns a pair whose first value is null.
        return Pair(webViewAgent, System.getProperty("http.agent")).also {
            if (webViewAgent != null) {
                userAgents = it
            }
        }
    }

    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, String?> = userAgentPair(context)

    /**
     * Gives only the WebView agent, which is null when it cannot be read.
     */
    @JvmStatic
    fun getUsageContext(context: Context): String? = userAgentPair(context).first
}
