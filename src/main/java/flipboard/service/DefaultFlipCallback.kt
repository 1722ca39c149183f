package flipboard.service

import app.ads2.ImageManager

/** Frees the image memory cache when the flip views run out of memory for a page screenshot, so that the retry can succeed. */
internal object DefaultFlipCallback : (OutOfMemoryError) -> Unit {
    override fun invoke(error: OutOfMemoryError) {
        ImageManager.clearMemoryCache()
    }
}
