package app.search.items

import flipboard.model.SearchResultItem

class SearchSingleResultItem(val searchResultItem: SearchResultItem): SearchListItem(1)
