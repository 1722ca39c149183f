/*
 * Keeps cookies in memory only for the two hosts isFlipboardHost accepts, returning them only to
 * those hosts.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class FlipboardCookieJar : CookieJar {

    var cookies: List<Cookie> = emptyList()
        private set

    private fun isFlipboardHost(url: HttpUrl) = url.host == "live.example" || url.host == "preview.example"

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isFlipboardHost(url)) {
            // A new cookie replaces any stored one with the same name, domain and path; others are
            // kept and new ones appended.
            this.cookies = this.cookies.filterNot { old ->
                cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            } + cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isFlipboardHost(url)) cookies else emptyList()
    }
}
