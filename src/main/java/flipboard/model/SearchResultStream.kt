package flipboard.model

/** A section search answer: the results grouped by category. */
class SearchResultStream(val stream: List<SearchResultCategory>? = null) : BaseFavorites()
