/*
 * Named statistic holding a type, an optional display name, an integer raw count and a string
 * value.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class Metric @JvmOverloads constructor(
        val type: String,
        val displayName: String? = null,
        val raw: Int = 0,
        val value: String = "0"
) :BaseFavorites() {
    /**
     * Known values for type; the following and followers keys are the singular strings shown.
     */
    companion object {
        const val TYPE_ARTICLES: String = "articles"
        const val TYPE_CONTRIBUTORS: String = "contributors"
        const val TYPE_VIDEOS: String = "videos"
        const val TYPE_FOLLOWING: String = "follow"
        const val TYPE_FOLLOWERS: String = "follower"
        const val TYPE_FAVORITE: String = "favorite"
        const val TYPE_MAGAZINE_COUNT: String = "magazineCount"
        const val TYPE_STORYBOARD_COUNT: String = "packageCount"
        const val TYPE_PLACEHOLDER: String = "placeholder"
    }
}
