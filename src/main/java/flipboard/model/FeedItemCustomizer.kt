package flipboard.model

import base.BaseFavorites

class FeedItemCustomizer(
    var url: String?,
    val id: String?,
    val customizations: FeedItemCustomizations?
): BaseFavorites()
