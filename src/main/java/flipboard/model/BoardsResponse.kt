package flipboard.model

import base.BaseFavorites

class BoardsResponse(val results: List<TocSection> = emptyList()) : BaseFavorites()
