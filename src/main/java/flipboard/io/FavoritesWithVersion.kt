/*
 * Holds favorite and opt-out section lists, either of which may be null, with an integer version.
 */
package flipboard.io

import flipboard.model.FeedSection

import flipboard.model.BaseFavorites

internal class FavoritesWithVersion(val value: List<FeedSection>?,
                                    val optOut: List<FeedSection>?,
                                    val version: Int) : BaseFavorites()
