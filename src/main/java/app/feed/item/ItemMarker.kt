package app.feed.item

/** Marks feed rows that head a feed or group rather than show content. */
interface ItemMarker
