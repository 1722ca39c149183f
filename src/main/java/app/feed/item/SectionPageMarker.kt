package app.feed.item

/** Marks feed rows that start a new page of a section. */
interface SectionPageMarker
