package app.feed.item

/** Marks feed rows that show a section cover. */
interface CoverPackageItem
