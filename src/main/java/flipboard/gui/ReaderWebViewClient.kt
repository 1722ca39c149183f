/*
 * Feeds the reader page its document and intercepts navigation. When a page finishes, the document
 * payload is serialized to JSON and passed to the page's loadDocument function, and each
 * navigation request is published as a UrlEvent instead of being loaded.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.ReaderDocument
import json.JsonUtil
import events.Page

class ReaderWebViewClient(private val context: Context) : WebViewClient() {

    companion object {

        /**
         * Lives in the companion, so all clients share one bus.
         */
        private val urlBus = Page<UrlEvent>()

        fun getUrlBus(): Page<UrlEvent> {
            return urlBus
        }

    }

    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        val json = JsonUtil.toJson(readerDocument.payload?.document)
        view.evaluateJavascript("loadDocument($json)", null)
        super.onPageFinished(view, url)
    }

    // Links are not followed in place; they are published to listeners instead
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        urlBus.publish(UrlEvent(url))
        return true
    }

}
