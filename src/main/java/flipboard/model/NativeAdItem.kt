/*
 * Wraps a clickable item as type "native-ad", reusing its core and sourceUrl, plus ad
 * click-tracking data.
 */
package flipboard.model

class NativeAdItem<T, R>(
        val item: ValidClickableItem<T>,
        val flintAd: R?,
        val clickValue: String?,
        val clickTrackingUrls: List<String>
) : ValidClickableItem<T>("native-ad", item.core, item.sourceUrl)
