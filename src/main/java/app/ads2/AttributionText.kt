/*
 * Builds the short texts shown with an item: a source line for a section, a read-more line with
 * the app title set in bold, and a greeting followed by today's date. The three builders share no
 * state. Each reads string resources, and the greeting also reads the device's default time zone
 * and locale.
 */
package app.ads2

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString

import app.res3.StringRes
import flipboard.model.ValidSectionLink
import flipboard.service.AppManager

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AttributionText {
    /**
     * For video, only type is used, with null read as empty, and the formatted result is trimmed;
     * sectionLink, title, summary, color, typeface and onClicked are then ignored.
     */
    fun buildSectionText(context: Context, sectionLink: ValidSectionLink?, title: String?, summary: String?, color: Int, typefaceBold: Typeface?, isVideo: Boolean, type: String?, onClicked: (ValidSectionLink) -> Unit): CharSequence {
        return if (isVideo) {
            context.getString(StringRes.video_source_format, type ?: "", context.getString(StringRes.youtube)).trim()
        } else {
            // Null parts are dropped before joining, so a single part gets no separator and two
            // nulls give an empty string.
            val text = listOfNotNull(title, summary).joinToString(context.getString(StringRes.dot_separator))
            if (sectionLink == null) {
                text
            } else {
                text.linkifySections(listOf(sectionLink), color, typefaceBold, false, onClicked)
            }
        }
    }

    fun buildReadMoreText(context: Context): CharSequence {
        val text = context.getString(StringRes.read_more_on_app)
        val spanBuilder = SpannableString(text)
        val readMore = context.getString(StringRes.app_title)
        // Case-insensitive search for the first match; when the title is absent the text comes
        // back with no styling.
        val startIndex = spanBuilder.indexOf(readMore, 0, true)
        if (startIndex != -1) {
            val endIndex = startIndex + readMore.length
            val typefaceSpan = TypefaceSpan(AppManager.instance.getBoldTypeface())
            spanBuilder.setSpan(typefaceSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return spanBuilder
    }

    fun buildGreeting(context: Context): String {
        // One Calendar read gives the hour and the date from the same instant. With the ranges
        // below, hour 11 gives morning, 18 afternoon, and both 19 and 3 give evening.
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Morning from 4am to before noon, afternoon from noon to before 7pm, evening from 7pm to before 4am
        val greetingResId = when (hour) {
            in 4..11 -> StringRes.good_morning
            in 12..18 -> StringRes.good_afternoon
            else -> StringRes.good_evening
        }
        val greeting = context.resources.getString(greetingResId)
        val monthString = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
        val date = calendar.get(Calendar.DATE)
        val year = calendar.get(Calendar.YEAR)
        // The greeting is on the first line, then the long month name, day, comma and year; only
        // the month name follows the locale, while the order is fixed.
        return "$greeting\n$monthString $date, $year"
    }

}
