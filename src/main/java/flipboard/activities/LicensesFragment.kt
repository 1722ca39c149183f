/*
 * Shows the bundled licenses.html asset in a WebView built in code; create() is a static factory
 * callable from Java.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment: LifecycleFragment() {

    companion object {
        @JvmStatic
        fun create() = LicensesFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }
}
