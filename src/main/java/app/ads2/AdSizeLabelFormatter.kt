/*
 * Renders an ad size as width, "x", height, e.g. 300x250.
 */
package app.ads2

import flipboard.model.DfpAdSize

internal object AdSizeLabelFormatter : ((DfpAdSize) -> CharSequence) {
    override fun invoke(it: DfpAdSize): CharSequence {
        return "${it.width}x${it.height}"
    }
}
