/*
 * Wraps an optional companion ad with a position index. Its getter lowers positive values by one
 * and returns zero and the negative sentinels unchanged.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class CompanionAds(
    val companion_ad: Ad?
) : BaseFavorites() {
    var index: Int = 0
        get() = if (field > 0) field - 1 else field
        private set

    fun isOutsideCarousel() = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM

    companion object {
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }
}
