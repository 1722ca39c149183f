package flipboard.io

import flipboard.service.FlipboardManager

/** The session cookies the app's HTTP client received from the Flipboard servers. */
object SessionCookies {

    /** The cookies as `name=value` pairs, or null when no session cookies are held. */
    fun getCookies(): List<String>? {
        val cookieJar = FlipboardManager.instance.syncManager.client.cookieJar as? FlipboardCookieJar ?: return null
        return cookieJar.cookies.map { "${it.name}=${it.value}" }.takeIf { it.isNotEmpty() }
    }
}
