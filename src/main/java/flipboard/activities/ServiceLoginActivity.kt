/*
 * Checks the "service" extra against the manager's known services, builds a login or
 * subscribe-login URL for the current user, and loads it in a JavaScript-enabled WebView. When the
 * page navigates to a flipboard: scheme URL, the client intercepts it and the user's info is
 * refreshed. The result then depends on whether the refreshed user holds an account for the
 * service. Both refresh callbacks hop back through runOnUiThread before finishLogin sets the
 * result and finishes. service and navFrom are set in onCreate and read later by finishLogin.
 */
package flipboard.activities

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import resources.R

/** Logs the user into an outside service ("service" extra) on the service's login page in a WebView; finishes with RESULT_OK once flap reports the login done. */
class ServiceLoginActivity : FlipboardActivity() {

    private lateinit var service: String
    private lateinit var navFrom: String

    override val nav: String
        get() = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceId = intent.getStringExtra("service")
        // navFrom falls back from the usage extra to the nav extra to this screen's own
        // "service_login".
        navFrom = intent.getStringExtra("extra_usage_login_opened_from") ?: intent.getStringExtra("extra_nav_from") ?: nav
        val manager = FlipboardManager.instance
        // A missing or unknown service ends the screen here with RESULT_CANCELED. This happens
        // before service is assigned and before any WebView exists, so no login callback can read
        // it.
        if (serviceId == null || !manager.isServiceKnown(serviceId)) {
            toaster.showError(getString(R.string.generic_error))
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        service = serviceId
        // Without an explicit entry point, the screen the user came from is used.
        val entryPoint = intent.getStringExtra("extra_entry_point_for_thanks_login") ?: navFrom
        // The boolean "subscribe" extra chooses the subscribe-login URL over the plain login URL.
        val loginUrl = if (intent.getBooleanExtra("subscribe", false)) {
            manager.sectionLinks.buildSubscribeLoginUrl(manager.currentUser, serviceId, entryPoint)
        } else {
            manager.sectionLinks.buildLoginUrl(manager.currentUser, serviceId, entryPoint)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = LoginWebViewClient()
        setContentView(webView)
        webView.loadUrl(loginUrl)
    }

    private inner class LoginWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            // Any flipboard: scheme navigation counts as the end of the login flow, and returning
            // true keeps the WebView from loading it. Every other URL returns false so the WebView
            // loads it itself.
            if (uri.scheme == "flipboard") {
                onLoginFinished()
                return true
            }
            return false
        }
    }

    private fun onLoginFinished() {
        FlipboardManager.instance.currentUser.refreshUserInfo(object : FlapClient.FlapCallback<Any?> {
            override fun onSuccess(result: Any?) {
                // A refresh that succeeds still counts as a failed login unless the refreshed user
                // now holds an account for this service.
                runOnUiThread { finishLogin(FlipboardManager.instance.currentUser.findAccount(service) != null) }
            }

            override fun onError(errorMessage: String?) {
                runOnUiThread { finishLogin(false) }
            }
        })
    }

    private fun finishLogin(loggedIn: Boolean) {
        // Once the activity is finishing, a late refresh result sets no result, shows no toast and
        // opens no section.
        if (isFinishing) {
            return
        }
        if (loggedIn) {
            setResult(Activity.RESULT_OK)
            if (intent.getBooleanExtra("viewSectionAfterSuccess", false)) {
                // When no section id is given, the service id itself is opened as the section.
                val sectionId = intent.getStringExtra("extra_entry_section_id") ?: service
                SectionLauncher.fromSectionId(sectionId, service = service).open(this, navFrom)
            }
        } else {
            toaster.showError(getString(R.string.login_error_title))
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }
}
