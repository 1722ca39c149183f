/*
 * Groups helpers for snackbars, saving a bitmap as JPEG, opening a URL in the detail screen,
 * layout-direction checks, clearing web-view data, building a user agent, main-thread checks, a
 * usage event for a created magazine, and the icons and tints of item actions. None of them keeps
 * state between calls. Each reads its arguments or platform singletons and then acts or returns at
 * once.
 */
package app.ads2

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.model.ConfigService
import flipboard.model.Magazine
import flipboard.toolbox.usage.UsageEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/** Share, snackbar, layout-direction and web helpers used across the app. */
object ShareUtils {

    private const val TAG = "ShareUtils"
    private const val AUTH_PREFIX = "auth/"

    @JvmStatic
    fun showSnackbarText(view: View, text: CharSequence, duration: Int) {
        Snackbar.make(view, text, duration).show()
    }

    @JvmStatic
    fun showSnackbar(view: View, context: Context, resId: Int, duration: Int) {
        Snackbar.make(view, context.getString(resId), duration).show()
    }

    @JvmStatic
    fun showSnackbarWithCallback(view: View, context: Context, resId: Int, callback: Snackbar.Callback?) {
        // The duration is fixed at short. The optional callback is added before show, so it also
        // hears the first show.
        val snackbar = Snackbar.make(view, context.getString(resId), Snackbar.LENGTH_SHORT)
        if (callback != null) {
            snackbar.addCallback(callback)
        }
        snackbar.show()
    }

    @JvmStatic
    fun shouldShowDeleteWarning(): Boolean {
        // True only when the language of the system's first locale equals the language of the
        // app's default locale. If the system has no locale, the left side is null and the result
        // is false.
        val deviceLanguage = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]?.language
        return deviceLanguage == Locale.getDefault().language
    }

    @JvmStatic
    fun saveBitmapAsJpeg(bitmap: Bitmap?, file: File): Boolean =
        bitmap != null && try {
            // Uses quality 90 of 100, and the result is whatever compress returns. The stream is
            // closed by use even if compress throws. A null bitmap returns false without opening
            // the file.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: IOException) {
            Log.w(TAG, "Could not save bitmap to $file", e)
            false
        }

    @JvmStatic
    fun openDetailUrl(context: Context, url: String?, sectionId: String?) {
        // A null url does nothing, so callers need not check it first.
        url ?: return
        val intent = Intent(context, DetailActivity::class.java)
        intent.putExtra("detail_open_url", url)
        intent.putExtra("sid", sectionId)
        intent.putExtra("flipboard_nav_from", "detail")
        context.startActivity(intent)
    }

    @JvmStatic
    fun isRightToLeftLayout(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun isRightToLeftLayoutActive(): Boolean =
        Resources.getSystem().configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    @JvmStatic
    fun getRtlFlag(languageTag: String?): Int {
        // A null or empty tag falls back to left-to-right. Otherwise the tag's locale decides, so
        // "ar" gives right-to-left.
        if (languageTag.isNullOrEmpty()) {
            return View.LAYOUT_DIRECTION_LTR
        }
        return TextUtils.getLayoutDirectionFromLocale(Locale.forLanguageTag(languageTag))
    }

    @JvmStatic
    fun clearWebSession() {
        val cookieManager = CookieManager.getInstance()
        // Session cookies are removed first and then all cookies. Flush persists the cleared
        // cookie store, and web storage is wiped as well. All calls pass null callbacks, so none
        // of them waits for completion.
        cookieManager.removeSessionCookies(null)
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        WebStorage.getInstance().deleteAllData()
    }

    @JvmStatic
    fun buildUserAgent(userAgent: String?): String {
        val appAgent = "Flipboard (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        // A non-blank agent gets a space and the app token appended, so "Mozilla/5.0" becomes
        // "Mozilla/5.0 " followed by the token. A null or blank agent yields the token alone.
        return if (userAgent.isNullOrBlank()) appAgent else "$userAgent $appAgent"
    }

    @JvmStatic
    fun checkUiThread(tag: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // This only logs. The exception carries the thread name and a stack trace, and nothing
            // is thrown.
            Log.e(TAG, "$tag called off the UI thread", IllegalStateException(Thread.currentThread().name))
        }
    }

    @JvmStatic
    fun trace(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun submitMagazineUsageEvent(magazine: Magazine, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
        // The id is reported without its auth prefix. The magazine's visibility picks the public
        // or private type.
        event.set(UsageEvent.CommonEventData.magazine_id, stripAuthPrefix(magazine.remoteid))
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title)
        event.set(UsageEvent.CommonEventData.type, if (magazine.isMagazineVisible) UsageEvent.EventDataType.public_mag else UsageEvent.EventDataType.private_mag)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    @JvmStatic
    fun stripAuthPrefix(remoteId: String?): String? =
        remoteId?.removePrefix(AUTH_PREFIX)

    @JvmStatic
    fun getLikeAltIconRes(service: ConfigService?): Int = R.drawable.attribution_like

    @JvmStatic
    fun getReplyIconRes(service: ConfigService?): Int = R.drawable.attribution_comment

    @JvmStatic
    fun getRepostIconRes(service: ConfigService?): Int =
        if (service?.id == "twitter") R.drawable.attribution_tweet else R.drawable.share_icon

    @JvmStatic
    fun getDefaultIconRes(): Int = R.drawable.attribution_add

    @JvmStatic
    fun setLikedState(view: FLChameleonImageView, inverted: Boolean, checked: Boolean) {
        val context = view.context
        // Inverted views use white as the normal tint, while the checked tint is the same in both
        // cases.
        val normal = ContextCompat.getColor(context, if (inverted) R.color.white else R.color.item_action_icon_tint)
        val checkedColor = ContextCompat.getColor(context, R.color.activity_like_selected)
        view.setDefaultAndCheckedColors(normal, checkedColor)
        view.setChecked(checked)
    }
}
