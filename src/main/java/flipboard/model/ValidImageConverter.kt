/*
 * Converts an Image into a ValidImage, returning null when none of the four sized URLs is set.
 * Along the way it reads the comma-separated original_hints string for three optional hints:
 * dominant colors, a focus point scaled to the original size, and a nocrop flag. Each parser
 * handles missing or malformed hints by returning an empty array, null or false instead of
 * throwing.
 */
package flipboard.model

import app.android.util.nullIfBlank

private fun Image.getDominantColors(): IntArray {
    // e.g. original_hints="focus-0-1,domcolor-ede3d5-474c57
    val value = original_hints ?: return IntArray(0)
    val domcolor = "domcolor-"
    val startIndex = value.indexOf(domcolor)
    if (startIndex <= -1) {
        return IntArray(0)
    }
    // Colors run up to the next comma after the marker, or to the end of the string when domcolor
    // is the last hint.
    val endIndex = value.indexOf(",", startIndex).let { if (it == -1) value.length else it }
    val substr = value.substring(startIndex + domcolor.length, endIndex)
    val colors = substr.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    // If Color.parseColor rejects any one token, the whole result is an empty array rather than a
    // partial list.
    return try {
        IntArray(colors.size) { android.graphics.Color.parseColor("#" + colors[it]) }
    } catch (e: IllegalArgumentException) {
        IntArray(0)
    }
}

private fun Image.hasNoValidUrls(): Boolean {
    return listOf(smallURL, mediumURL, largeURL, xlargeURL)
        .all { it.isNullOrEmpty() }
}

private fun Image.parseFocus(): Focus? {
    // e.g. original_hints="focus-0-1,irrelevant-hints"
    val hints = original_hints ?: return null
    val focusStart = hints.indexOf("focus-")
    if (focusStart < 0) {
        return null
    }

    val startIndex = focusStart + "focus-".length
    var divider = hints.indexOf('-', startIndex)
    if (divider < 0) {
        return null
    }
    val endIndex = hints.indexOf(',', divider + 1)
    return try {
        val left = hints.substring(startIndex, divider).toInt()
        val right = hints.substring(divider + 1, if (endIndex < 0) hints.length else endIndex).toInt()
        // Pixel coordinates are divided by the original size, so "focus-50-30" on a 200 by 100
        // image gives Focus(0.25, 0.3).
        Focus(left.toFloat() / original_width, right.toFloat() / original_height)
    } catch (e: NumberFormatException) {
        null
    }
}

private fun Image.parseNoCrop(): Boolean {
    return original_hints?.contains("nocrop") == true
}

fun Image.toValidImage(): ValidImage? {
    // Only the four sized URLs are checked, so an image whose only URL is originalURL still yields
    // null.
    if (hasNoValidUrls()) return null
    return ValidImage.create(
        originalURL?.nullIfBlank(),
        smallURL?.nullIfBlank(),
        mediumURL?.nullIfBlank(),
        largeURL?.nullIfBlank(),
        xlargeURL?.nullIfBlank(),
        original_width,
        original_height,
        attribution?.nullIfBlank(),
        canSaveImage,
        getDominantColors(),
        canShowFullBleed(),
        isStill,
        parseFocus(),
        parseNoCrop(),
    )
}
