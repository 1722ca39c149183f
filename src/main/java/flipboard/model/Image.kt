/*
 * Describes one picture by its sized variant URLs, original pixel size and a comma-separated hint
 * string, and answers layout questions from them. Valid URLs are gathered once, ordered small to
 * extra-large, and getBestFitUrl walks that order using scaled sizes worked out from
 * original_width and original_height and the screen density. The hint string is parsed on demand
 * for a background color, dominant colors, a focus point and flags such as still, graphic, tiny
 * and nocrop. Parsed colors, the focus point and the scaled sizes are cached on first use, so
 * later changes to original_hints or the dimension fields are not picked up.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.model.BaseFavorites
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.android.util.BottomSheetUtil
import kotlin.math.roundToInt

/**
 * A class representing an image.
 */
data class Image(

    val originalURL: String? = null,

    val smallURL: String? = null,

    val mediumURL: String? = null,

    val largeURL: String? = null,

    val xlargeURL: String? = null,

    val videoURL: String? = null,

    var original_width: Int = 0,

    var original_height: Int = 0,

    var original_hints: String? = null,

    var original_features: String? = null,

    var attribution: String? = null,

    var canSaveImage: Boolean = true
) : BaseFavorites() {

    /**
     * Transient and kept outside the URL logic; isValid counts an image as valid when this is set
     * even if no URL is usable.
     */
    @Transient
    var drawable: Drawable? = null

    /**
     * Set by getFocus only after a successful parse, so a missing or malformed focus hint is
     * parsed again on each call.
     */
    @Transient
    private var cachedFocus: PointF? = null
    /**
     * Once true, initScaledDimensions is not rerun, even if original_width or original_height
     * change later.
     */
    @Transient
    private var scaledDimensionsCalculated = false

    /**
     * Stays -1 until isSizeLargeEnough first triggers initScaledDimensions.
     */
    @Transient
    private var smallWidth: Int = -1
    @Transient
    private var smallHeight: Int = -1
    @Transient
    private var mediumWidth: Int = -1
    @Transient
    private var mediumHeight: Int = -1
    @Transient
    private var largeWidth: Int = -1
    @Transient
    private var largeHeight: Int = -1

    /**
     * Declaration order matters: canShowOnCover compares sizes by ordinal, and NA ranks below
     * every real size.
     */
    enum class Size {
        NA, S, M, L, XL
    }

    /**
     * Smallest-first order comes from the listing order here, not from measured sizes;
     * getBestFitUrl relies on it to pick the smallest size that qualifies.
     */
    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        listOfNotNull(
            wrap(smallURL, Size.S),
            wrap(mediumURL, Size.M),
            wrap(largeURL, Size.L),
            wrap(xlargeURL, Size.XL)
        )
    }

    /**
     * Drops a URL that is null or that OkHttp cannot parse as an http or https URL.
     */
    private fun wrap(url: String?, size: Size): Pair<String, Size>? {
        if (url != null && url.toHttpUrlOrNull() != null) {
            return Pair(url, size)
        }
        return null
    }

    /**
     * Uses the first hint entry starting with backgroundcolor and the token after its first dash,
     * so backgroundcolor-ff0000 gives the color #ff0000; a missing or unparseable token gives
     * null.
     */
    @delegate:Transient
    val backgroundColorHint: Int? by lazy {
        val backgroundColorString = getHint("backgroundcolor")
        if (backgroundColorString != null) {
            val tokens = backgroundColorString.split('-')
            val color = tokens.getOrNull(1)
            if (color != null) {
                try {
                    return@lazy Color.parseColor("#" + color)
                } catch (ignore: IllegalArgumentException) {
                }
            }
        }
        return@lazy null
    }

    /**
     * For hints domcolor-112233-445566,still the text between the prefix and the next comma splits
     * into two colors. Trailing empty pieces are dropped, but any other token that fails to parse
     * empties the whole array.
     */
    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val domColorToken = "domcolor-"
        val dcs = original_hints?.indexOf(domColorToken) ?: -1

        var colors: IntArray = intArrayOf()
        val hints = original_hints

        if (hints == null || dcs <= -1) {
            colors
        } else {
            var dce = hints.indexOf(",", dcs)
            if (dce == -1) dce = hints.length
            val cArr = Regex("-").split(hints.substring(dcs + domColorToken.length, dce), 0)
            val vals = cArr.dropLastWhile { it.isEmpty() }.toTypedArray()
            colors = IntArray(vals.size)
            try {
                for (i in vals.indices) {
                    colors[i] = Color.parseColor("#" + vals[i])
                }
            } catch (ignore: IllegalArgumentException) {
                colors = intArrayOf()
            }
            colors
        }
    }

    /**
     * Plain substring test, so still anywhere in the hint string counts.
     */
    val isStill: Boolean
        get() {
            return original_hints?.contains("still") ?: false
        }

    /**
     * Prefers medium, then large, small and original; these URLs are not checked for validity and
     * the extra-large one is never used.
     */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL ?: originalURL

    val smallestAvailableUrl: String?
        get() = sortedAvailableImages.firstOrNull()?.first

    fun getSmallestUrl(): String? {
        return smallestAvailableUrl
    }

    val largestAvailableUrl: String?
        get() = sortedAvailableImages.lastOrNull()?.first

    /**
     * Returns the whole entry, name included, and matches on prefix, so callers must strip the
     * name themselves.
     */
    private fun getHint(hintName: String): String? {
        return original_hints?.let { hints ->
            return hints.split(',').find { entry ->
                entry.startsWith(hintName)
            }
        }
    }

    /**
     * Coordinates are in original pixels and returned as fractions of the original size:
     * focus-300-200 on a 600 by 400 image gives (0.5, 0.5).
     */
    fun getFocus(): PointF? {
        if (cachedFocus != null) {
            return cachedFocus
        }

        val hints = original_hints ?: return null
        val startIndexX = hints.indexOf("focus-")
        if (startIndexX >= 0) {
            try {
                // Six is the length of focus-, so this finds the dash that separates x from y.
                val endIndexX = hints.indexOf('-', startIndexX + 6)
                // Without a second dash there is no y value, so this returns null and leaves
                // nothing cached.
                if (endIndexX < 0) {
                    return cachedFocus
                }
                val startIndexY = endIndexX + 1
                var endIndexY = hints.indexOf(',', startIndexY)
                if (endIndexY < 0) {
                    endIndexY = hints.length
                }
                val x = hints.substring(startIndexX + 6, endIndexX).toInt().toFloat()
                val y = hints.substring(startIndexY, endIndexY).toInt().toFloat()
                cachedFocus = PointF(x / original_width, y / original_height)
            } catch (ignore: NumberFormatException) {
            }

        }

        return cachedFocus
    }

    /**
     * Computes the small, medium and large dimensions, scaled down to fit each maximum size.
     */
    private fun initScaledDimensions() {
        // Each size keeps the aspect ratio by using the smaller of the two factors: 1000 by 500
        // gets factors 0.24 and 0.48, so small is 240 by 120; an image that already fits keeps its
        // original size.
        val smallFactorW = MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width
        val smallFactorH = MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height
        val smallFactor = Math.min(smallFactorW, smallFactorH)
        if (smallFactor >= 1f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (original_width * smallFactor).roundToInt()
            smallHeight = (original_height * smallFactor).roundToInt()
        }

        val mediumFactorW = MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width
        val mediumFactorH = MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height
        val mediumFactor = Math.min(mediumFactorW, mediumFactorH)
        if (mediumFactor >= 1f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * mediumFactor).roundToInt()
            mediumHeight = (original_height * mediumFactor).roundToInt()
        }

        val largeFactorW = MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width
        val largeFactorH = MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height
        val largeFactor = Math.min(largeFactorW, largeFactorH)
        if (largeFactor >= 1f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * largeFactor).roundToInt()
            largeHeight = (original_height * largeFactor).roundToInt()
        }

        scaledDimensionsCalculated = true
    }

    /**
     * Converts the wanted size into pixels needed at a density capped at 210: a width of 1080 at
     * 420 dpi needs 540, while screens at or below 210 dpi keep the wanted size. XL and NA always
     * qualify.
     */
    private fun isSizeLargeEnough(size: Size, desiredWidth: Int, desiredHeight: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val dm = BottomSheetUtil.displayMetrics
        var desiredWidth = desiredWidth
        var desiredHeight = desiredHeight

        val deviceDpiX = dm.xdpi
        val deviceDpiY = dm.ydpi
        val minDeviceDpiRequired = Math.min(MAXIMUM_REQUIRED_PPI, deviceDpiY)
        val maxDeviceDpiRequired = Math.min(MAXIMUM_REQUIRED_PPI, deviceDpiX)
        desiredHeight = (desiredHeight / deviceDpiY * minDeviceDpiRequired).toInt()
        desiredWidth = (desiredWidth / deviceDpiX * maxDeviceDpiRequired).toInt()

        when (size) {
            Size.S -> {
                return smallHeight >= desiredHeight && smallWidth >= desiredWidth
            }
            Size.M -> {
                return mediumHeight >= desiredHeight && mediumWidth >= desiredWidth
            }
            Size.L -> {
                return largeHeight >= desiredHeight && largeWidth >= desiredWidth
            }
            else -> return true
        }
    }

    /**
     * Get the best url of image for given bounds.
     *
     * @return image url which is best fit for given bounds. When no suitable medium/large image available, largest one will be returned.
     * Or return null if there is no any valid image.
     */
    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int): String? {
        // Returns the first valid size, smallest first, whose scaled dimensions meet the request.
        // Since XL always qualifies, the fallback to the largest URL only applies without an XL
        // URL, and the result is null when no URL is valid.
        return sortedAvailableImages
            .firstOrNull {
                val size = it.second
                return@firstOrNull isSizeLargeEnough(size, desiredWidth, desiredHeight)
            }
            ?.first
            ?: largestAvailableUrl // largest one should be preferred when there is no qualified image
    }

    fun noCrop(): Boolean {
        val hints = original_hints ?: return false
        return hints.contains("nocrop")
    }

    /**
     * Check to see whether this image has valid dimensions.
     *
     * @return true if both width and height are positive, otherwise false
     */
    fun hasValidDimensions(): Boolean {
        return original_width > 0 && original_height > 0
    }

    val isGraphic: Boolean
        get() {
            return original_hints?.contains("graphic") ?: false
        }

    /**
     * Only the four sized URLs count; originalURL and videoURL are ignored.
     */
    fun hasValidUrl(): Boolean {
        return sortedAvailableImages.isNotEmpty()
    }

    /**
     * Check to see whether this image aspect ratio corresponds to a landscape
     * image (like 16x10).
     *
     * @return a boolean value true if landscape otherwise false
     */
    val isLandscape: Boolean
        get() = aspectRatio() >= ASPECT_RATIO_16_BY_10

    private fun largestAvailableSize(): Size = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    val isValid: Boolean get() = hasValidUrl() || drawable != null

    /**
     * True only when the largest valid size is M, L or XL.
     */
    fun canShowOnCover(): Boolean {
        return largestAvailableSize() > Size.S
    }

    fun canShowFullBleed(): Boolean {
        // With no hints at all there is nothing to forbid full-bleed display, so this defaults to
        // true.
        val hints = original_hints ?: return true
        return !hints.contains("graphic") &&
            !hints.contains("tiny") &&
            !hints.contains("nocrop")
    }

    /**
     * Zero while either dimension is still at its default of 0.
     */
    val numPixels: Int get() = original_width * original_height

    /**
     * Calculate the aspect ratio of this image. If the width/height value is not valid,
     * the aspect ratio value will be 0.0
     *
     * @return aspect ratio value in float
     */
    fun aspectRatio(): Float {
        // 1600 by 1000 gives 1.6, which exactly meets the landscape threshold.
        return if (original_width > 0 && original_height > 0) original_width * 1.0f / original_height else 0.0f
    }

    companion object {
        private const val ASPECT_RATIO_16_BY_10 = 1.6f

        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        /**
         * Density cap used by isSizeLargeEnough, so screens denser than this do not demand larger
         * images.
         */
        private const val MAXIMUM_REQUIRED_PPI = 210.0f
    }
}
