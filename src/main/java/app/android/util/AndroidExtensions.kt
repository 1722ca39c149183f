package app.android.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import java.util.Locale
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Subscribe on the computation threads */
fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

/** Subscribe on a threadPool for IO operations */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/** Subscribe on the main thread */
fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())

/** Observe on the computation threads */
fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())

/** Observe on a threadPool for IO operations */
fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())

/** Observe on the main thread */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Maps each item with [mapper] and drops the items it maps to null */
fun <T : Any, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<R> =
    concatMapMaybe { item -> mapper(item)?.let { io.reactivex.rxjava3.core.Maybe.just(it) } ?: io.reactivex.rxjava3.core.Maybe.empty() }

/** Subscribe on a threadPool for IO operations (RxJava 2) */
@JvmName("subscribeOnIoRx2")
fun <T : Any> io.reactivex.Observable<T>.subscribeOnIo(): io.reactivex.Observable<T> = subscribeOn(io.reactivex.schedulers.Schedulers.io())

/** Subscribe on the computation threads (RxJava 2) */
@JvmName("subscribeOnComputationRx2")
fun <T : Any> io.reactivex.Observable<T>.subscribeOnComputation(): io.reactivex.Observable<T> = subscribeOn(io.reactivex.schedulers.Schedulers.computation())

/** Observe on the main thread (RxJava 2) */
@JvmName("observeOnMainThreadRx2")
fun <T : Any> io.reactivex.Observable<T>.observeOnMainThread(): io.reactivex.Observable<T> = observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

/** Observe on a threadPool for IO operations (RxJava 2) */
@JvmName("observeOnIoRx2")
fun <T : Any> io.reactivex.Observable<T>.observeOnIo(): io.reactivex.Observable<T> = observeOn(io.reactivex.schedulers.Schedulers.io())

/** Creates a request body representing a raw JSON string */
fun String.toJsonBody(): RequestBody = this.toRequestBody("text/json".toMediaTypeOrNull())

//region String functions
/** @return `null` if this text is blank (or empty) */
fun <T : CharSequence> T.nullIfBlank(): T? = if (isBlank()) null else this

/**
 * Either:
 * 1. The current collection when non empty
 * 2. `null` when the current collection is empty
 */
fun <T : Collection<*>> T.nullIfEmpty(): T? = if (isEmpty()) null else this

/** Adds a non-null [element] to this set, @return `null` if the [element] is null, otherwise whether it was added */
fun <T : Any?> MutableSet<in T>.addToSet(element: T): Boolean? = element?.let { add(element) }
//endregion

/** Hides the keyboard if it is visible */
fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
        hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

/** Whether neither [String] contains the first 20 characters of the other, ignoring case */
fun String?.differsByPrefix(other: String?): Boolean = this != null && other != null && !other.contains(take(20), true) &&
        !contains(other.take(20), true)

/** Obtains an [Int] extra from a [this] and removes it if an mapping was found */
fun Intent.getIntExtraAndRemove(name: String, defaultValue: Int): Int {
    val result = getIntExtra(name, defaultValue)
    removeExtra(name)
    return result
}

/** Obtains a [String] extra from a [this] and removes it if an mapping was found */
fun Intent.getStringExtraAndRemove(key: String): String? {
    val result = getStringExtra(key)
    removeExtra(key)
    return result
}

/** Obtains colors from a [Context] with support for legacy versions */
fun Context.getColorCompat(@ColorRes colorId: Int): Int = ContextCompat.getColor(this, colorId)

/** Resolves the color resource [colorId] with [context]. */
@JvmName("getColorCompatOf")
fun getColorCompat(context: Context, @ColorRes colorId: Int): Int = context.getColorCompat(colorId)

/** Obtains a non-null drawable from a [Context] */
fun Context.getDrawableOrThrow(@DrawableRes drawableId: Int): Drawable = ContextCompat.getDrawable(this, drawableId)!!

/** The first locale of this [Configuration] for all SDK versions */
val Configuration.localeCompat: Locale
    @Suppress("DEPRECATION")
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0] else locale

/** Obtains a nullable [String] from a [SharedPreferences] */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

/** Obtains a string or `null` given a [stringResId] */
fun Context.getStringResOrNull(@StringRes stringResId: Int): String? = if (stringResId == 0) null else getString(stringResId)

/** Obtains a nullable [Set] from a [SharedPreferences] */
fun SharedPreferences.getStringSetOrNull(key: String): Set<String>? = this.getStringSet(key, null)

/**
 * Obtains a [Boolean] value from the active [Context] theme, if resolved
 * @param attrResId The attribute to use to obtain the result
 * @param defaultValue The value to use, if not set in the theme
 */
fun Context.getThemeBoolean(@AttrRes attrResId: Int, defaultValue: Boolean = false): Boolean {
    val value = TypedValue()
    theme.resolveAttribute(attrResId, value, true)
    return obtainStyledAttributes(value.resourceId, intArrayOf(attrResId)).run {
        getBoolean(0, defaultValue).also { recycle() }
    }
}

/** Obtains the raw data value of an attribute from the active [Context] theme */
fun Context.getThemeDataValue(@AttrRes attrResId: Int): Int = TypedValue().also { if (!theme.resolveAttribute(attrResId, it, true) && resources.getResourceTypeName(attrResId) == "color") resources.getValue(attrResId, it, true) }.data

/** Resolves the theme attribute [attrResId] of [context] to its data value. */
@JvmName("getThemeDataValueOf")
fun getThemeDataValue(context: Context, @AttrRes attrResId: Int): Int = context.getThemeDataValue(attrResId)

/** Null safe check to see if a [this] collection is both nonnull, and non empty */
fun <T> Collection<T>?.isNotEmpty(): Boolean = this != null && !isEmpty()

/**
 * Null safe check to see if a [CharSequence] contains an [other] text
 * @param other The text that may not be in the given [CharSequence]
 */
fun CharSequence?.containsText(other: CharSequence, ignoreCase: Boolean = false): Boolean = this != null && contains(other, ignoreCase)

/**
 * Linearly interpolates the given 0 to 1 float [this] to another domain
 * @param start The start of the domain to target
 * @param end The end of the domain to target
 * @return The linearly interpolated value as obtained from [start] and [end]
 * @see inverseLerp
 */
fun Float.lerp(start: Float, end: Float): Float = start + this * (end - start)

/**
 * Inverted linearly interpolates the given value [this] from another domain to a 0 to 1 domain
 * @param start The start of the domain to target
 * @param end The end of the domain to target
 * @return The inverse linearly interpolated value as obtained from [start] and [end]
 * @see lerp
 */
fun Float.inverseLerp(start: Float, end: Float): Float = (this - start) / (end - start)

/**
 * Obtains whether a given [packageName] is installed and enabled
 * @return Whether an installed and enabled application is available for the given [packageName]
 */
fun PackageManager.isPackageEnabled(packageName: String): Boolean = try {
    getApplicationInfo(packageName, 0).enabled
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/** @return `true` if the UI is in night/dark theme, `false` otherwise */
fun Context.isInDarkTheme() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/** @return the activity this context wraps, or null when it wraps none */
fun Context.unwrapContext(): android.app.Activity? = BottomSheetUtil.findActivity(this)

/** Sets visibility to [View.GONE] if [drawable] is null, [View.VISIBLE] otherwise */
fun ImageView.setImageOrHide(drawable: Drawable?) {
    visibility = if (drawable == null) View.GONE else View.VISIBLE
    setImageDrawable(drawable)
}

/** Sets visibility to [View.GONE] if [charSequence] is null or blank, [View.VISIBLE] otherwise */
fun TextView.setTextOrHide(charSequence: CharSequence?) {
    text = charSequence
    visibility = if (charSequence.isNullOrBlank()) View.GONE else View.VISIBLE
}

/** Sets [textView]'s text, hiding it when [charSequence] is null or blank */
@JvmName("setTextOrHideOf")
fun setTextOrHide(textView: TextView, charSequence: CharSequence?) = textView.setTextOrHide(charSequence)

//region Threading and formatting shorthands
/** Observe on the main thread; same as [observeOnMainThread] */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOnMainThread()

/** Observe on the main thread (RxJava 2); same as [observeOnMainThread] */
@JvmName("observeOnMainRx2")
fun <T : Any> io.reactivex.Observable<T>.observeOnMain(): io.reactivex.Observable<T> = observeOnMainThread()

/** Subscribe on the computation threads, for background work */
fun <T : Any> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOnComputation()

/** Subscribe on the computation threads, for background work (RxJava 2) */
@JvmName("subscribeOnBackgroundRx2")
fun <T : Any> io.reactivex.Observable<T>.subscribeOnBackground(): io.reactivex.Observable<T> = subscribeOnComputation()

/** Subscribe on the IO threads and observe on the main thread */
fun <T : Any> Observable<T>.ioToMain(): Observable<T> = subscribeOnIo().observeOnMainThread()

/** Subscribe on the IO threads and observe on the main thread (RxJava 2) */
@JvmName("ioToMainRx2")
fun <T : Any> io.reactivex.Observable<T>.ioToMain(): io.reactivex.Observable<T> = subscribeOnIo().observeOnMainThread()

/** Runs [action] on the main thread, after whatever is already queued there */
fun postOnMainThread(action: () -> Unit) {
    android.os.Handler(android.os.Looper.getMainLooper()).post(action)
}

/** Logs a step of section loading, for tracing how a section was built */
fun traceSection(message: String) {
    android.util.Log.d("SectionTrace", message)
}

/** Formats [format] with [args] the way [MessageFormatter] does */
fun format(format: String, vararg args: Any?): String = MessageFormatter.format(format, *args)

/** Null safe check that a collection has at least one element */
fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
//endregion

/** Converts this many dp to pixels on the given context's display. */
fun Int.dpToPx(context: Context): Int = BottomSheetUtil.dpToPx(toFloat(), context)

/** Converts this many pixels to dp on the given context's display. */
fun Int.pxToDp(context: Context): Int = BottomSheetUtil.pxToDp(this, context)

/** Converts [dp] to pixels on the given context's display. */
@JvmName("dpToPxOf")
fun dpToPx(dp: Int, context: Context): Int = BottomSheetUtil.dpToPx(dp.toFloat(), context)

/** Formats this pattern with [args], or returns the pattern itself when the arguments don't fit it. */
fun String.formatSafe(vararg args: Any?): String = try {
    String.format(this, *args)
} catch (e: java.util.IllegalFormatException) {
    this
}

/** Reads the simple HTML markup (bold, italics, links) in this text into styled text. */
fun CharSequence.toStyledText(): android.text.Spanned = android.text.Html.fromHtml(toString(), android.text.Html.FROM_HTML_MODE_LEGACY)
