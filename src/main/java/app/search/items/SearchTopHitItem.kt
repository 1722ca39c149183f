package app.search.items

import flipboard.model.SearchResultItem

class SearchTopHitItem(val searchResultItem: SearchResultItem): SearchListItem(2)
