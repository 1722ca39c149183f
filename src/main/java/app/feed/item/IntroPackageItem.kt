package app.feed.item

import flipboard.model.FeedItem
import flipboard.model.StatusItem

/** A status item styled as the introduction of a feed. */
class IntroPackageItem(item: StatusItem<FeedItem>) :
    PackageItemHolder<StatusItem<FeedItem>>(FeedAdapter.ViewType.ITEM_INTRO, item, false)
