package flipboard.model

/** One category of a section search response (topics, magazines, ...) with its result items. */
class SearchResultCategory : BaseFavorites() {
    var category: String? = null
    var searchResultItems: List<SearchResultItem> = emptyList()
}
