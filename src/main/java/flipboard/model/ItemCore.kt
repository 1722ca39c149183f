/*
 * Read-only bundle of the values shared by every feed item, one constructor property per
 * CoreInterface<T> member; item classes such as PostItem pass it to ValidClickableItem as their
 * core.
 */
package flipboard.model

class ItemCore<T>(
        override val id: String,
        override val positionInFeed: Int?,
        override val legacyItem: T,
        override val captionItem: StatusItem<T>?,
        override val isInGroup: Boolean,
        override val service: String?,
        override val dateCreated: Long?,
        override val contentQuality: String,
        override val displaySize: ValidItem.Size?,
        override val sourceDomain: String?,
        override val moreStoriesSectionLink: ValidSectionLink?,
        override val hasPaywall: Boolean
) : CoreInterface<T>
