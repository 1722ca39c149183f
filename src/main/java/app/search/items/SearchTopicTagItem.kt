package app.search.items

import flipboard.model.SearchResultItem

/** A topic search result, shown as a topic tag. */
class SearchTopicTagItem(val item: SearchResultItem) : SearchListItem(0)
