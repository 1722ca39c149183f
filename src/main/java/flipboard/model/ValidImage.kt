/*
 * Holds one image's URLs in up to four sizes, its original dimensions and display hints, and picks
 * which URL to load. The create factory refuses to build an instance with no sized URL. When both
 * original dimensions are positive, each non-blank sized URL is paired with the pixel size it is
 * assumed to have, found by capping the original dimensions at that size's limit. That list is
 * built lazily once, and getBestFitUrl and getLargestAvailableUrl both read it. aspectRatio feeds
 * isLandscape.
 */
package flipboard.model

import kotlin.math.roundToInt

/**
 * The constructor is private, so instances come only from create. originalWidth and originalHeight
 * can change, but sortedAvailableImages reads them once on first use, so later changes affect
 * aspectRatio and isLandscape and not which URL is chosen.
 */
class ValidImage private constructor(

        val originalURL: String? = null,

        private val smallURL: String? = null,
        private val mediumURL: String? = null,
        private val largeURL: String? = null,
        private val xlargeURL: String? = null,
        var originalWidth: Int = DEFAULT_WIDTH,
        var originalHeight: Int = DEFAULT_HEIGHT,

        var attribution: String? = null,
        var canSaveImage: Boolean = true,
        val dominantColors: IntArray = IntArray(0),
        val isSuitableForFullPage: Boolean = false,
        val isStill: Boolean = true,
        val focus: Focus? = null,
        val noCrop: Boolean = false
) {
    companion object {
        /**
         * Pixel density above which no larger image is required
         */
        private const val MAXIMUM_REQUIRED_PPI = 210F

        /**
         * Width-to-height ratio at or above which isLandscape is true; 1600x1000 is exactly 1.6
         * and counts.
         */
        private const val MINIMUM_ASPECT_RATIO_FOR_LANDSCAPE = 1.6F
        /**
         * Original dimensions assumed when none are supplied, shared by the constructor and
         * create.
         */
        private const val DEFAULT_WIDTH = 1200
        private const val DEFAULT_HEIGHT = 1600

        /**
         * Longest side, in pixels, assumed for the small, medium and large renditions; XL has no
         * cap.
         */
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240F
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500F
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024F

        fun create(
                originalURL: String? = null,
                smallURL: String? = null,
                mediumURL: String? = null,
                largeURL: String? = null,
                xlargeURL: String? = null,
                originalWidth: Int = DEFAULT_WIDTH,
                originalHeight: Int = DEFAULT_HEIGHT,
                attribution: String? = null,
                canSaveImage: Boolean = true,
                dominantColors: IntArray = IntArray(0),
                isSuitableForFullPage: Boolean = false,
                isStill: Boolean = true,
                focus: Focus? = null,
                noCrop: Boolean = false
        ): ValidImage? {
            // Elvis binds tighter than !=, so the first test is true when smallURL or mediumURL is
            // non-null. Taken together, the check passes if any of the four sized URLs is
            // non-null, even a blank one, while originalURL alone is not enough.
            return if (smallURL ?: mediumURL != null || largeURL != null || xlargeURL != null) {
                ValidImage(originalURL, smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight, attribution, canSaveImage,
                        dominantColors, isSuitableForFullPage, isStill, focus, noCrop)
            } else {
                null
            }
        }
    }

    enum class Size {
        S, M, L, XL
    }

    private class ImageWithSize(val url: String, val width: Int, val height: Int)

    /**
     * A null or blank URL gives null here, so that size drops out of the available list.
     */
    private fun wrap(url: String?, size: Size): ImageWithSize? {
        return if (url == null || url.isBlank()) {
            null
        } else {
            when (size) {
                Size.S -> {
                    // The smaller of the two ratios is the one that fits both sides under the cap:
                    // for 1200x1600, 240/1600 gives 0.15, so the small image is taken as 180x240.
                    // A factor of 1 or more leaves the original size unchanged.
                    val e = MAXIMUM_IMAGE_DIMENSION_SMALL / originalWidth
                    val f = MAXIMUM_IMAGE_DIMENSION_SMALL / originalHeight
                    val scaleFactor = e.coerceAtMost(f)

                    val originalDimensionNeedsScaling = scaleFactor < 1f

                    val width = if (originalDimensionNeedsScaling) {
                        (originalWidth * scaleFactor).roundToInt()
                    } else {
                        originalWidth
                    }
                    val height = if (originalDimensionNeedsScaling) {
                        (originalHeight * scaleFactor).roundToInt()
                    } else {
                        originalHeight
                    }
                    ImageWithSize(url, width, height)
                }
                Size.M -> {
                    // Same rule with a 500 cap: 1200x1600 scales by 0.3125 to 375x500.
                    val e = MAXIMUM_IMAGE_DIMENSION_MEDIUM / originalWidth
                    val f = MAXIMUM_IMAGE_DIMENSION_MEDIUM / originalHeight
                    val scaleFactor = e.coerceAtMost(f)

                    val originalDimensionNeedsScaling = scaleFactor < 1f

                    val width = if (originalDimensionNeedsScaling) {
                        (originalWidth * scaleFactor).roundToInt()
                    } else {
                        originalWidth
                    }
                    val height = if (originalDimensionNeedsScaling) {
                        (originalHeight * scaleFactor).roundToInt()
                    } else {
                        originalHeight
                    }
                    ImageWithSize(url, width, height)
                }
                Size.L -> {
                    // Same rule with a 1024 cap: 1200x1600 scales by 0.64 to 768x1024.
                    val e = MAXIMUM_IMAGE_DIMENSION_LARGE / originalWidth
                    val f = MAXIMUM_IMAGE_DIMENSION_LARGE / originalHeight
                    val scaleFactor = e.coerceAtMost(f)

                    val originalDimensionNeedsScaling = scaleFactor < 1f

                    val width = if (originalDimensionNeedsScaling) {
                        (originalWidth * scaleFactor).roundToInt()
                    } else {
                        originalWidth
                    }
                    val height = if (originalDimensionNeedsScaling) {
                        (originalHeight * scaleFactor).roundToInt()
                    } else {
                        originalHeight
                    }
                    ImageWithSize(url, width, height)
                }
                else -> {
                    // XL Size doesn't specify an image size
                    ImageWithSize(url, originalWidth, originalHeight)
                }
            }
        }
    }

    /**
     * Available images from smallest to largest. Without known dimensions, only the first available URL is used,
     * with the original size.
     */
    private val sortedAvailableImages: List<ImageWithSize> by lazy {
        // Checking the dimensions here keeps wrap from dividing by a zero or negative size. The
        // list keeps S, M, L, XL order, so the first match in getBestFitUrl is the smallest that
        // fits.
        if (originalWidth > 0 && originalHeight > 0) {
            listOfNotNull(wrap(smallURL, Size.S),
                    wrap(mediumURL, Size.M),
                    wrap(largeURL, Size.L),
                    wrap(xlargeURL, Size.XL))
        } else {
            // Without usable dimensions, large is preferred, then medium, small and xlarge.
            // Because create requires at least one non-null sized URL, first() finds one.
            val url = listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first()
            listOf(ImageWithSize(url, originalWidth, originalHeight))
        }
    }

    /**
     * Width over height, so 1200x1600 gives 0.75; the result is 0 when either dimension is not
     * positive.
     */
    fun aspectRatio(): Float {
        if (originalWidth > 0 && originalHeight > 0) {
            return originalWidth * 1f / originalHeight
        } else {
            return 0f
        }
    }

    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int, widthDpi: Float, heightDpi: Float): String? {
        // The required pixels are the physical size at the device density, capped at 210 per inch:
        // 1000 px at 420 dpi becomes 1000/420*210 = 500. At 210 dpi or less the desired size is
        // kept. Either result is then truncated by toInt.
        val maximumRequiredHeightPixels = (desiredHeight / heightDpi * heightDpi.coerceAtMost(MAXIMUM_REQUIRED_PPI)).toInt()
        val maximumRequiredWidthPixels = (desiredWidth / widthDpi * widthDpi.coerceAtMost(MAXIMUM_REQUIRED_PPI)).toInt()
        // Takes the first, and so smallest, image that meets both requirements. With 1200x1600 and
        // a 500x400 need, S (180x240) and M (375x500) fail on width, so L (768x1024) is chosen.
        var bestFit = sortedAvailableImages.firstOrNull { it.width >= maximumRequiredWidthPixels && it.height >= maximumRequiredHeightPixels }

        /* Fall back to the largest available image */
        if (bestFit == null) {
            // When nothing is big enough, the last entry is used, which is the largest size
            // listed. The result is null only if the list is empty, as when every sized URL is
            // blank.
            bestFit = sortedAvailableImages.lastOrNull()
        }

        return bestFit?.url
    }

    /**
     * Returns the last, largest listed entry, or the single entry when dimensions are unknown.
     */
    fun getLargestAvailableUrl(): String? {
        return sortedAvailableImages.lastOrNull()?.url
    }

    fun isLandscape(): Boolean {
        // An image with unknown dimensions has ratio 0, so it is never landscape.
        return aspectRatio() >= MINIMUM_ASPECT_RATIO_FOR_LANDSCAPE
    }
}
