package app.ads2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/** Opens a url in a Chrome Custom Tab, or hands it to a fallback when no browser supports custom tabs. */
object CustomTabUrl {
    fun open(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, shareText: String?, fallback: (Context, Uri) -> Unit) {
        if (CustomTabsClient.getPackageName(activity, null) == null) {
            fallback(activity, uri)
            return
        }
        if (shareText != null) {
            customTabsIntent.intent.putExtra(Intent.EXTRA_TEXT, shareText)
        }
        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: ActivityNotFoundException) {
            fallback(activity, uri)
        }
    }
}
