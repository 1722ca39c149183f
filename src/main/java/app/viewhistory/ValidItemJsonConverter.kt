package app.viewhistory

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import json.JsonUtil

/** Stores a [ValidItem] as the JSON of the feed item it was made from, and rebuilds it from that JSON. */
class ValidItemJsonConverter {

    fun toJson(item: ValidItem<FeedItem>): String = JsonUtil.toJson(item.legacyItem)

    fun fromJson(json: String): ValidItem<FeedItem> {
        val feedItem = JsonUtil.fromJson(json, FeedItem::class.java)
            ?: throw IllegalArgumentException("Stored view history item is not a feed item")
        return feedItem.toValidItem()
            ?: throw IllegalArgumentException("Stored view history item ${feedItem.id} is no longer valid")
    }
}
