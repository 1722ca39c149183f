/*
 * Pairs a mutable url and an id with their optional FeedItemCustomizations.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class FeedItemCustomizer(
    var url: String?,
    val id: String?,
    val customizations: FeedItemCustomizations?
): BaseFavorites()
