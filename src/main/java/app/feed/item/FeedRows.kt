package app.feed.item

/** A feed row showing one content item. */
typealias ItemRow = PackageItemHolder<*>

/** A feed row showing a carousel of content items. */
typealias CarouselRow = ItemListProvider
