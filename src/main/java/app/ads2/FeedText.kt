/*
 * Turns feed items, contributor lists, URLs and timestamps in seconds into display text, adding
 * spans for section links, web URLs, hash prefixes and inline drawables. buildAuthorLine formats
 * the byline and passes the item's section links to linkifySections, which styles the matching
 * text and then marks web URLs. formatTimeAgo uses a seven-day cutoff to choose between the
 * relative-age formatters and the date formatter.
 */
package app.ads2

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import app.android.util.format
import app.android.util.nullIfBlank
import app.model.Contributor
import app.res3.StringRes
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Capitalizes each space-separated word, so "local news" becomes "Local News". Runs of spaces
 * yield empty words, which keeps the extra spaces.
 */
fun CharSequence.formatTitleWords(): String {
    return split(" ").joinToString(" ") { it.capitalize() }
}

/**
 * Builds the author line from the author name and links the item's sections in it.
 *
 * @param context needed to access resources.
 * @param linkColor the color to use for linkified sections.
 */
fun FeedItem.buildAuthorLine(context: Context, linkColor: Int, tf: Typeface? = null,
                                     onSectionClick: ((ValidSectionLink) -> Unit)? = null): CharSequence? {
    // Display the author name with a byline
    val authorName = authorSectionLink?.title ?: authorDisplayName
    // Returns null when the name is missing or blank, or when format gives null. Otherwise it
    // linkifies the byline with the item's section links, dropping any that don't convert to
    // ValidSectionLink.
    return authorName?.nullIfBlank()?.let { name ->
        format(context.getString(StringRes.byline_format), name)?.let { attributionMessage ->
            val sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() }
            attributionMessage.linkifySections(sectionLinks, linkColor, tf, false, onSectionClick)
        }
    }
}
fun CharSequence.linkifySections(
    list: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface? = null,
    allLinks: Boolean = false,
    onLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    // If this is already a SpannableString, valueOf returns the same object and the spans land on
    // the caller's text; otherwise the text is copied.
    val builder: Spannable = SpannableString.valueOf(this)
    var sectionLinks: List<ValidSectionLink>? = list
    if (!allLinks) {
        // Without allLinks, only textLink and author links are kept. A null list stays null and
        // skips the section pass.
        sectionLinks = sectionLinks?.filter { link -> link.type == "textLink" || link.type == "author" }
    }
    if (sectionLinks != null) {
        for (sectionLink in sectionLinks) {
            val title = sectionLink.referringText?.nullIfBlank() ?: sectionLink.title?.nullIfBlank()
            if (title != null) {
                val start: Int
                val referringTextLoc = sectionLink.referringTextLoc
                // A stored location takes precedence; otherwise only the first occurrence of the
                // title is found. For example, "Food" in "Food and more Food" spans 0 to 4 only.
                if (referringTextLoc != null && referringTextLoc.isNotEmpty()) {
                    start = referringTextLoc[0]
                } else {
                    start = builder.indexOf(title)
                }
                if (start > -1) {
                    val end = start + title.length
                    // Section links get the link color only through the clickable span, so without
                    // a callback they get at most the typeface span.
                    if (onLinkClick != null) {
                        builder.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                onLinkClick.invoke(sectionLink)
                            }
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = color
                            }
                        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    if (typeface != null) {
                        builder.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
    }
    // Runs even with no section links: each WEB_URL match gets a URL span in the link color, plus
    // the typeface span if one is given.
    val matcher = Patterns.WEB_URL.matcher(builder)
    while (matcher.find()) {
        val start = matcher.start()
        val end = matcher.end()
        builder.setSpan(FLTextUtil.FLURLSpan(matcher.group(), color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        if (typeface != null) {
            builder.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }
    return builder
}
fun CharSequence.prependHash(): CharSequence {
    val builder = SpannableStringBuilder()
    val alphaSpan = AlphaSpan(1.0f)
    val index = builder.length
    val t = FlipboardManager.getInstance().black
    // builder.length is read as 0 before the append, so both spans cover only the "#" at 0 to 1
    // and leave the appended text unstyled.
    builder.setSpan(TypefaceSpan(t), builder.length, builder.append("#").length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(alphaSpan, index, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

fun CharSequence.prependSmallHash(): CharSequence {
    val builder = SpannableStringBuilder()
    val alphaSpan = AlphaSpan(0.5f)
    val tf = FlipboardManager.getInstance().light
    val index = builder.length
    // Same pattern as prependHash, but with the light typeface, alpha 0.5 and a two-character "# "
    // prefix spanning 0 to 2.
    builder.setSpan(TypefaceSpan(tf), builder.length, builder.append("# ").length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(alphaSpan, index, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

fun TextView.setTextWithDrawable(stringWithDrawable: CharSequence, drawableToShow: Drawable, placeholder: Char) {
    drawableToShow.setBounds(0, 0, drawableToShow.intrinsicWidth, drawableToShow.intrinsicHeight)
    val image = ImageSpan(drawableToShow)
    val spannableString = SpannableString(stringWithDrawable)
    val index = stringWithDrawable.indexOf(placeholder)
    // Only the first placeholder is replaced, and only if it is not the last character. "* Pro"
    // gets the image at 0 to 1, while "Pro *" stays plain text.
    if (index > -1 && index < stringWithDrawable.length - 1/* there is more text after the drawable */) {
        spannableString.setSpan(image, index, index + 1, 0)
    }
    setText(spannableString)
}

/**
 * Formats this timestamp, given in seconds, as a date and optionally the time.
 */
fun Long.formatDateTimeSeconds(context: Context, showTime: Boolean): CharSequence {
    return DateUtils.formatDateTime(context, this * 1000L, if (showTime) {
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    } else {
        DateUtils.FORMAT_SHOW_DATE
    })
}

fun List<Contributor>.joinAuthorNames(context: Context): CharSequence? {
    val names = map { it.name }
    return when (size) {
        0 -> null
        1 -> format(context.getString(StringRes.byline_format), names[0])
        2 -> format(context.getString(StringRes.byline_two_names_format), names[0], names[1])
        else -> {
            // Three or more contributors show the first name plus a count of the rest, so four
            // contributors give names[0] and 3.
            val restCount = size - 1
            val key = (if (restCount == 1) StringRes.byline_and_one_other_format else StringRes.byline_and_others_format)
            format(context.getString(key), names[0], restCount)
        }
    }
}

fun Long.formatRelativeAge(context: Context): CharSequence {
    val ageMillis = (System.currentTimeMillis() - this * 1000L).coerceAtLeast(0L)
    return when {
        ageMillis < 60000L -> context.getString(StringRes.just_now)
        ageMillis < 120000L -> context.getString(StringRes._1_minute_ago)
        // Counts truncate, so 59.9 minutes reads 59 and 90 minutes falls in the one-hour case
        // below. Ages of 2 to 24 hours give hours, 24 to 48 hours give yesterday, and older ages
        // give whole days.
        ageMillis < 3600000L -> format(context.getString(StringRes.minutes_ago_format), TimeUnit.MILLISECONDS.toMinutes(ageMillis))
        ageMillis < 7200000L -> context.getString(StringRes._1_hour_ago)
        ageMillis < 86400000L -> format(context.getString(StringRes.hours_ago_format), TimeUnit.MILLISECONDS.toHours(ageMillis))
        ageMillis < 172800000L -> context.getString(StringRes.yesterday)
        else -> format(context.getString(StringRes.days_ago_format), TimeUnit.MILLISECONDS.toDays(ageMillis))
    }
}

fun Long.formatShortRelativeAge(context: Context): CharSequence {
    val ageMillis = (System.currentTimeMillis() - this * 1000L).coerceAtLeast(0L)
    return when {
        ageMillis < 60000L -> context.getString(StringRes.just_now)
        // There are no single-minute or single-hour strings here, so 90 seconds gives the short
        // minutes format with 1.
        ageMillis < 3600000L -> format(context.getString(StringRes.minutes_ago_short_format), TimeUnit.MILLISECONDS.toMinutes(ageMillis))
        ageMillis < 86400000L -> format(context.getString(StringRes.hours_ago_short_format), TimeUnit.MILLISECONDS.toHours(ageMillis))
        ageMillis < 172800000L -> context.getString(StringRes.yesterday)
        else -> format(context.getString(StringRes.days_ago_short_format), TimeUnit.MILLISECONDS.toDays(ageMillis))
    }
}

/**
 * @param useShortStrings whether to use the short form of the relative age
 * @return the time ago if we're within a week, otherwise the date
 */
fun Long.formatTimeAgo(context: Context, useShortStrings: Boolean): CharSequence {
    // 604800000 ms is seven days. Timestamps at most that old, including future ones, get a
    // relative age; older ones get only the date.
    return if (System.currentTimeMillis() - 1000L * this <= 604800000L) {
        if (useShortStrings) formatShortRelativeAge(context) else formatRelativeAge(context)
    } else {
        formatDateTimeSeconds(context, false)
    }
}
/**
 * Returns the host of this URL, or null if it can't be parsed or is blacklisted for image attribution.
 */
fun String.imageAttributionDomain(): String? {
    // topPrivateDomain reduces the host to its registrable domain, so images.example.co.uk gives
    // example.co.uk. It is null for IP hosts, and an unparsable URL also gives null.
    val host = this.toHttpUrlOrNull()?.topPrivateDomain()
    if (host == null || AppSettings.getConfig().ImageAttributionDomainBlacklist.contains(host)) {
        return null
    }
    return host
}

fun CharSequence.insertHashBefore(substring: String): CharSequence {
    val startHashtag = indexOf(substring)
    // Only the first occurrence gets a hash, so "Tech news" with "news" gives "Tech #news". An
    // empty substring matches at 0, and the result is always a plain String, dropping any spans.
    if (startHashtag < 0) return toString()
    val builder = StringBuilder(this)
    builder.insert(startHashtag, '#')
    return builder.toString()
}
