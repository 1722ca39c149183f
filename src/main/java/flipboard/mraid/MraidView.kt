/*
 * Hosts an MRAID ad creative in a WebView and mediates between the page's mraid JavaScript and
 * native code. Page calls arrive through JsBridge, which is exposed to JavaScript; native updates
 * go out through MraidScripts, which reads this view's state, rects, screen size and features.
 * ViewState drives the flow: loadHtml sets LOADING, and the outer onLayout measures the screen and
 * default slot. Once the page reports onPageLoaded and the web view is laid out, setPageReady
 * moves to DEFAULT and sends the setup calls. expand moves the web view into a full-screen
 * container added to the Activity, and close animates it back.
 */
package flipboard.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import app.ads.OmidManager
import listeners.ActiveStateListener
import mraid.MraidAnimations
import mraid.MraidDimens
import mraid.MraidHtml
import mraid.MraidIcons
import app.android.util.BottomSheetUtil

class MraidView(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs), ActiveStateListener {
    /**
     * The value strings are sent to mraid.setPlacementType, and MraidScripts only ever sends
     * INLINE.
     */
    enum class PlacementType(val value: String) {
        INLINE(value = "inline"),
        INTERSTITIAL(value = "interstitial")
    }

    /**
     * The value strings are sent to mraid.fireStateChangeEvent; LOADING is set only by
     * loadBlankPage.
     */
    enum class ViewState(val value: String) {
        DEFAULT(value = "default"),
        LOADING(value = "loading"),
        EXPANDED(value = "expanded"),
        RESIZED(value = "resized"),
        HIDDEN(value = "hidden")
    }

    /**
     * Each value is passed to mraid.setSupports for every entry in supportedFeatures.
     */
    enum class Feature(val value: String) {
        SMS("sms"),
        TEL("tel"),
        INLINE_VIDEO("inlineVideo"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture")
    }

    /**
     * Must be initialized before webView, because createWebView registers this object and property
     * initializers run in declaration order.
     */
    private val jsBridge = JsBridge()
    /**
     * createWebView also adds the web view as a child of this layout during construction.
     */
    val webView = createWebView()

    internal var currentRect = Rect()
    internal var defaultRect = Rect()
    internal var screenSize = ViewportSize()
    internal var state = ViewState.DEFAULT
    /**
     * Holds the last state sent to the page; MraidScripts.fireStateChange compares state against
     * it and then updates it.
     */
    internal var lastState: ViewState? = null
    /**
     * Set by the page through useCustomClose; when true, expand adds no native close button.
     */
    private var customClose = false
    /**
     * One of the two conditions for setPageReady; the other is that the web view has been laid
     * out.
     */
    private var pageLoaded = false

    var supportedFeatures: List<Feature> = emptyList()

    /**
     * Filled once at construction, which requires context to be an Activity; updateScreenSize
     * reads these stored values.
     */
    private val displayMetrics: DisplayMetrics = DisplayMetrics()
        .also {
            (context as Activity).windowManager.defaultDisplay.getMetrics(it)
        }

    private val emptyAction: () -> Unit = {}
    private val noopStringAction: (String) -> Unit = {} // don't allow null actions
    /**
     * Host code assigns these to handle page requests; the defaults do nothing.
     */
    var mraidNativeFeatureCallTel: (phoneNumber: String) -> Unit = noopStringAction
    var mraidNativeFeatureOpenBrowser: (url: String) -> Unit = noopStringAction
    var mraidNativeFeatureSendSms: (smsNumber: String) -> Unit = noopStringAction
    var mraidNativeFeaturePlayVideo: (url: String) -> Unit = noopStringAction
    var mraidViewExpanded: () -> Unit = emptyAction
    var mraidViewClosed: () -> Unit = emptyAction
    var mraidViewLoaded: () -> Unit = emptyAction

    /**
     * Full-screen parent for the web view while expanded; it is added to the Activity's content in
     * expand and removed when the close animation ends.
     */
    private val containerLayout = RelativeLayout(context)
    private val closeButton = ImageView(context).apply {
        setImageResource(MraidIcons.close)
    }

    /**
     * Created after webView, and it reads this view's fields each time one of its methods is
     * called.
     */
    private val scripts = MraidScripts(this)

    /**
     * Called once the page is loaded and the webView has been laid out.
     */
    private fun setPageReady() {
        // JavaScript interface calls can arrive off the main thread, so this work is posted to it.
        // state is set to DEFAULT before fireStateChange, so the page's first state event is
        // "default", and the ready event comes after log level, placement and supports are set.
        BottomSheetUtil.runOnMainThread {
            state = ViewState.DEFAULT
            scripts.setLogLevel()
            scripts.setPlacementType()
            scripts.setSupports()
            scripts.fireStateChange()
            scripts.fireReadyEvent()
            scripts.setScreenSize()
            scripts.setCurrentPosition()
            scripts.setDefaultPosition()
        }
    }

    private fun updateScreenSize() {
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // The screen size is replaced only when a dimension differs, so an unchanged screen keeps
        // the same object.
        if (screenWidth != screenSize.width || screenHeight != screenSize.height) {
            screenSize = ViewportSize(screenWidth, screenHeight)
        }
    }

    /**
     * Reports the view's on-screen bounds; for example, a view at screen position (0, 200) that is
     * 1080×600 gives Rect(0, 200, 1080, 800).
     */
    private fun computeScreenRect(view: View): Rect {
        val x: Int
        val y: Int
        val width = view.width
        val height = view.height

        val location = IntArray(2)

        view.getLocationOnScreen(location)
        x = location[0]
        y = location[1]

        return Rect(x, y, x + width, y + height)
    }

    private fun createWebView(): WebView {
        return object : WebView(context) {
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)

                // Covers the page finishing before the first layout: onPageLoaded set pageLoaded
                // but could not proceed, so setPageReady runs here instead.
                if (state == ViewState.LOADING) {
                    if (pageLoaded) {
                        setPageReady()
                    }
                } else if (state == ViewState.EXPANDED) {
                    currentRect = computeScreenRect(this)
                    scripts.setCurrentPosition()
                    // fireStateChange returns true only once per state change, so
                    // mraidViewExpanded runs on the first layout after expanding, not on every
                    // relayout.
                    if (scripts.fireStateChange()) {
                        mraidViewExpanded()
                    }
                } else if (state == ViewState.DEFAULT) {
                    // After close, the current position is reset to a copy of the default slot, so
                    // later writes to currentRect do not touch defaultRect.
                    currentRect = Rect(defaultRect)
                    scripts.setCurrentPosition()
                    scripts.fireStateChange()
                }
            }

            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(visibility)

                // Keeps the WebView's timers and media in step with window visibility.
                if (visibility == View.VISIBLE) {
                    onResume()
                } else {
                    onPause()
                }
            }
        }.apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            isFocusableInTouchMode = true

            // The page calls JsBridge methods under this JavaScript name; only methods annotated
            // @JavascriptInterface are reachable from the page.
            addJavascriptInterface(jsBridge, "FlipboardMRAIDBridge")
            settings.javaScriptEnabled = true

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            webViewClient = object : WebViewClient() {
                // Every navigation the page tries is handed to mraidNativeFeatureOpenBrowser, and
                // returning true keeps the WebView from loading it.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    mraidNativeFeatureOpenBrowser(url)
                    return true
                }
            }
        }.also {
            addView(it)
        }
    }

    private fun loadBlankPage() {
        webView.loadUrl("about:blank")
        // LOADING makes both onLayout overrides take their loading branches until setPageReady
        // runs.
        state = ViewState.LOADING
    }

    /**
     * Forwards visibility to the page as a viewable-change event and returns the argument
     * unchanged.
     */
    override fun setActive(isActive: Boolean): Boolean {
        if (isActive) {
            webView.onResume()
            scripts.fireViewableChange(true)
        } else {
            webView.onPause()
            scripts.fireViewableChange(false)
        }
        return isActive
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // defaultRect is measured only while LOADING, so it records where the inline slot sat
        // before any expansion.
        if (state == ViewState.LOADING) {
            updateScreenSize()
            defaultRect = computeScreenRect(this)
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.apply {
            // The formatter receives the WebView's current user agent string and its result
            // replaces it.
            userAgentString = formatter(userAgentString)
        }
    }

    fun closeAd() {
        // Runs the same path as a close requested by the page, so it does nothing unless the view
        // is EXPANDED or RESIZED.
        jsBridge.close()
    }

    fun destroyWebView() {
        webView.destroy()
    }

    /**
     * Loads the given ad markup into the web view, optionally with the OMID script injected
     */
    fun loadHtml(html: String, needInjectOmid: Boolean) {
        // Resets to LOADING even for empty html, in which case only the blank page stays loaded.
        loadBlankPage()

        if (!TextUtils.isEmpty(html)) {
            // OmidManager.injectScript is applied to the output of MraidHtml.wrap, not to the raw
            // markup.
            val originalHtml = if (needInjectOmid) {
                OmidManager.injectScript(context, MraidHtml.wrap(html, context))
            } else {
                MraidHtml.wrap(html, context)
            }
            webView.loadDataWithBaseURL(null, originalHtml, "text/html", "UTF-8", null)
        }
    }

    /**
     * Starts at 0×0, so the first updateScreenSize with nonzero display metrics replaces it.
     */
    internal class ViewportSize(val width: Int = 0, val height: Int = 0)

    private inner class JsBridge {
        @JavascriptInterface
        fun close() {
            BottomSheetUtil.runOnMainThread {
                // A close from any other state returns without touching views.
                if (state == ViewState.EXPANDED || state == ViewState.RESIZED) {
                    state = ViewState.DEFAULT
                } else {
                    return@runOnMainThread
                }

                // Removes the snapshot placeholder that expand left in the inline slot. The
                // container's current look is then frozen into a bitmap, so the close animation
                // plays over that image while the web view returns here.
                removeAllViews()
                val destBitmap = Bitmap
                    .createBitmap(
                        containerLayout.width, containerLayout.height,
                        Bitmap.Config.RGB_565
                    )
                val canvas = Canvas(destBitmap)
                containerLayout.draw(canvas)

                containerLayout.removeAllViews()
                containerLayout.addView(
                    ImageView(context).apply {
                        setImageBitmap(destBitmap)
                    },
                )

                addView(webView)

                val closeAnimation = AnimationUtils
                    .loadAnimation(context, MraidAnimations.closeAnimation)
                    .apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            // When the animation finishes, the container is detached from the
                            // Activity content and only then is mraidViewClosed called.
                            override fun onAnimationEnd(arg0: Animation) {
                                containerLayout.removeAllViews()
                                (containerLayout.parent as ViewGroup).removeView(containerLayout)
                                mraidViewClosed()
                            }

                            override fun onAnimationRepeat(arg0: Animation) {}

                            override fun onAnimationStart(arg0: Animation) {}
                        })
                    }

                containerLayout.startAnimation(closeAnimation)
            }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo.invoke(url)
        }

        @JavascriptInterface
        fun expand() {
            // state changes before the UI work is posted, so a second expand arriving meanwhile is
            // ignored.
            if (state == ViewState.DEFAULT) {
                state = ViewState.EXPANDED

                BottomSheetUtil.runOnMainThread {
                    // A snapshot of the web view at its inline size stays in the slot as a
                    // placeholder while the live view moves to the full-screen container.
                    val destBitmap = Bitmap
                        .createBitmap(
                            webView.width, webView.height,
                            Bitmap.Config.RGB_565
                        )
                    val canvas = Canvas(destBitmap)

                    webView.draw(canvas)

                    addView(
                        ImageView(context).apply {
                            setImageBitmap(destBitmap)
                        },
                    )

                    removeView(webView)

                    containerLayout.removeAllViews()
                    containerLayout.setAnimation(
                        AnimationUtils.loadAnimation(
                            context,
                            MraidAnimations.expandAnimation
                        )
                    )
                    containerLayout.layoutParams = RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                    )
                    containerLayout.addView(webView)

                    // customClose must be set by the page before expand for the native button to
                    // be left out.
                    if (!customClose) {
                        addCloseButton(containerLayout)
                    }

                    (context as Activity).addContentView(
                        containerLayout,
                        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    )
                }
            }
        }

        @JavascriptInterface
        fun open(url: String) {
            when {
                // Routing is by URL prefix, and the full URL, prefix included, is passed to the
                // callback.
                url.startsWith("sms:") -> mraidNativeFeatureSendSms(url)
                url.startsWith("tel:") -> mraidNativeFeatureCallTel(url)
                else -> mraidNativeFeatureOpenBrowser(url)
            }
        }

        @JavascriptInterface
        fun onPageLoaded() {
            pageLoaded = true
            mraidViewLoaded()
            // If layout has not happened yet, the web view's onLayout calls setPageReady once it
            // sees LOADING with pageLoaded set.
            if (isLaidOut) {
                setPageReady()
            }
        }

        @JavascriptInterface
        fun useCustomClose(useCustomClose: Boolean) {
            customClose = useCustomClose
        }

        private fun addCloseButton(containerLayout: ViewGroup) {
            LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply {
                // The same margin is used on all four sides, and the button is pinned to the
                // container's top-right corner.
                val size = resources.getDimensionPixelSize(MraidDimens.closeButtonMargin)

                setMargins(size, size, size, size)

                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_RIGHT)
            }.also {
                closeButton.layoutParams = it
            }

            // A tap takes the same path as a close requested by the page.
            closeButton.setOnClickListener {
                close()
            }

            containerLayout.addView(closeButton)
        }
    }
}
