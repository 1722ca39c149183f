/*
 * Groups a feed item's title, text, render hints and franchise hints. The storyboard arrow flag
 * defaults to false.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class FeedItemCustomizations(
    val title: String?,
    val text: String?,
    val itemRenderHints: CustomizationsRenderHints?,
    val storyboardArrowHintDisabled: Boolean = false,
    val franchise: FeedItemRenderHints?
) : BaseFavorites()
