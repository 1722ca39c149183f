package app.feed.item

import flipboard.model.ValidImage

/** The header row naming the sponsor of a sponsored feed. */
class SponsorHeaderItem(val name: String, val image: ValidImage?) :
    PackageItem(FeedAdapter.ViewType.SPONSOR_HEADER, false, false, true), ItemMarker
