/*
 * Wraps a list of TocSection results, empty by default.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class BoardsResponse(val results: List<TocSection> = emptyList()) : BaseFavorites()
