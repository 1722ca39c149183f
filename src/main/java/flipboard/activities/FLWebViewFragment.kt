/*
 * Shows a single URL from the fragment arguments in a web view. It reports enter and exit usage
 * events when that URL matches the terms, privacy or account-help address from AppSettings.
 * newInstance stores the URL and origin in the arguments bundle. onAttach reads the URL to
 * classify the page, onCreateView loads it, and onDetach reuses the same classification for the
 * exit event. Progress flows from the chrome client into an animated progress bar, external-scheme
 * and mailto links leave the web view through handleUri, and account-help pages also get a toolbar
 * button that calls openDetail.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.gui.FLWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.AppSettings
import flipboard.toolbox.usage.UsageEvent
import app.android.util.BottomSheetUtil
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import flipboard.util.ActivityIntents as ActivityNavigator

/**
 * A fragment for showing web pages such as Terms of Service, Privacy Policy, etc.
 */
class FLWebViewFragment : LifecycleFragment() {

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): FLWebViewFragment {
            // The URL under "extra_url" must be present, because onCreateView passes it through
            // requireNotNull; onAttach only falls back to an empty string, so a fragment built
            // without this factory fails when its view is created, not when it is attached.
            return FLWebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_url", url)
                    putString("extra_nav_from", navFrom)
                }
            }
        }
    }

    /**
     * Set in onAttach and read again in onDetach so the enter and exit events carry the same type;
     * null means the URL matched none of the tracked pages, and then no event is sent either way.
     */
    private var pageType: String? = null

    override fun onAttach(c: Context) {
        super.onAttach(c)
        val url = requireArguments().getString("extra_url") ?: ""
        // The first two tests need an exact match, while the help test only needs the URL to
        // contain the help address, so the help address followed by a query such as "?x=1" still
        // yields "forget_username_pwd".
        pageType = when {
            url == AppSettings.getInstance().termsOfUseURLString -> "tos"
            url == AppSettings.getInstance().privacyPolicyURLString -> "privacy_policy"
            url.contains(AppSettings.getInstance().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }
        if (pageType != null) {
            UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.firstlaunch
            ).set(UsageEvent.CommonEventData.type, pageType).submit()
        }

        if (pageType == "forget_username_pwd") {
            // The toolbar belongs to the host activity, so the button is added from the activity's
            // onCreate callback; Lifecycle delivers onCreate to an observer added after the
            // activity is already created, so the button is added in both cases.
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) {
                    val hostActivity = hostActivityOrNull
                    val toolbar = hostActivity?.toolbar
                    if (toolbar != null) {
                        // Inflated with the toolbar as parent but not attached, so it gets the
                        // toolbar's layout params; addView below attaches it.
                        val openButton =
                            LayoutInflater.from(c).inflate(StringIds.toolbar_text_button, toolbar, false) as TextView
                        openButton.setText(StringRes.detail_button_label)
                        openButton.setOnClickListener {
                            openDetail(this@FLWebViewFragment, it)
                        }
                        toolbar.addView(openButton)
                    }
                    // Unregisters after the first run so the activity's lifecycle stops holding
                    // this observer and, through it, the fragment.
                    owner.lifecycle.removeObserver(this)
                }

                override fun onStart(owner: LifecycleOwner) {}
                override fun onResume(owner: LifecycleOwner) {}
                override fun onPause(owner: LifecycleOwner) {}
                override fun onStop(owner: LifecycleOwner) {}
                override fun onDestroy(owner: LifecycleOwner) {}
            })
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(StringIds.fragment_web_view, container, false)
        val progress: ProgressBar = view.findViewById(IdRes.web_view_progress)
        val webView: FLWebView = view.findViewById(IdRes.web_view)
        // The chrome client drives the progress bar and keeps this fragment so it can finish the
        // host activity when the page closes its window.
        webView.webChromeClient = ProgressWebChromeClient(progress, this)
        webView.webViewClient =
                object : WebViewClient() {
                    override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                    ) {
                        super.onReceivedError(view, request, error)
                        // Clears the bar on a load error so it does not stay at a partial value.
                        progress.progress = 0
                    }

                    // Both overloads route through handleUri, so links are treated the same on
                    // every API level; returning true stops the web view from loading the link
                    // itself.
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        if (handleUri(view.context, Uri.parse(url))) {
                            return true
                        }
                        return super.shouldOverrideUrlLoading(view, url)
                    }

                    @TargetApi(Build.VERSION_CODES.N)
                    override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                    ): Boolean {
                        if (handleUri(view.context, request.url)) {
                            return true
                        }
                        return super.shouldOverrideUrlLoading(view, request)
                    }
                }

        // Loading starts only after both clients are set, so the first navigation already passes
        // through handleUri and updates the progress bar.
        webView.loadUrl(requireNotNull(arguments?.getString("extra_url")))
        return view
    }

    /**
     * Opens external schemes and mailto links outside the web view; returns true when handled.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        // Schemes listed in FLWebView.externalSchemes go to BottomSheetUtil, mailto goes to a
        // send-to intent, and any other scheme returns false so the web view loads it normally.
        var handled = false
        if (uri.scheme in FLWebView.externalSchemes) {
            BottomSheetUtil.open(context, uri)
            handled = true
        } else if (uri.scheme == "mailto") {
            val mailIntent = Intent(Intent.ACTION_SENDTO)
            mailIntent.type = "text/html"
            mailIntent.data = uri
            try {
                context.startActivity(mailIntent)
            } catch (e: ActivityNotFoundException) {
                // No app on the device can send mail; keep the page as it is.
            }
            // Counts as handled even when no mail app exists, so the web view never tries to load
            // the mailto link itself.
            handled = true
        }
        return handled
    }


    /**
     * Animates the bar toward each reported progress value and closes the host activity when the
     * page asks to close its window.
     */
    class ProgressWebChromeClient(private val bar: ProgressBar, private val fragment: FLWebViewFragment) : FLWebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // Progressbar animation
            val anim = ObjectAnimator.ofInt(bar, "progress", newProgress)
            anim.duration = 100
            anim.interpolator = DecelerateInterpolator()
            anim.addListener(animatorListener)
            anim.start()
        }

        /**
         * One listener instance is shared by every animation this client starts.
         */
        val animatorListener: Animator.AnimatorListener = ProgressAnimatorListener(bar)
        private class ProgressAnimatorListener(private val bar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only a finished load resets the bar to 0 once the animation reaches 100; a load
                // that stops at 80 keeps showing 80.
                if (bar.progress == 100) {
                    bar.progress = 0
                }
            }
        }

        override fun onCloseWindow(window: WebView) {
            // When the fragment is already detached, activity is null and nothing is finished.
            val activity: Activity? = fragment.activity
            activity?.finish()
        }
    }

    override fun onDetach() {
        // Sends the exit event with the type computed in onAttach before the superclass detaches
        // the fragment.
        if (pageType != null) {
            UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch
            ).set(UsageEvent.CommonEventData.type, pageType).submit()
        }
        super.onDetach()
    }
}

/**
 * requireActivity throws if the fragment is no longer attached when the toolbar button is clicked.
 */
private fun openDetail(fragment: FLWebViewFragment, view: View) {
    ActivityNavigator.startFlipboardLogin(
        fragment.requireActivity(),
        "detail"
    )
}
