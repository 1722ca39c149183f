/*
 * Maps a validated feed item and its section context to the PackageItem subtype that a feed row
 * renders, or to null when nothing should be shown. Activity items are first unwrapped to the item
 * they refer to. The decision then runs in a fixed order: franchise groups shown as a single item,
 * then captioned items outside a group, then a dispatch on item type. Section state and the feed
 * config choose among the cover variants, and size decides between a storyboard and a plain link.
 * Unsupported types are reported to the crash reporter and produce null.
 */
package app.feed.item

import app.ads2.CrashReporter
import flipboard.model.ActivityItem
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Creates PackageItem objects, keeping all the PackageItem creation in one place.
 */
object PackageItemFactory {
    /**
     * A non-null groupItem marks the item as part of a group. That sets showGroupHeading,
     * suppresses the caption path and supplies a fallback style for status items.
     */
    fun createPackageItem(
        size: ValidItem.Size,
        validItem: ValidItem<FeedItem>,
        section: Section,
        parentSection: Section?,
        nglFeedConfig: NglFeedConfig?,
        width: Int,
        height: Int,
        groupItem: FranchiseItem<FeedItem>?,
        number: Int?,
        shouldSuppressMagazineSectionCoverImage: Boolean
    ): PackageItem? {
        // Everything below works on the referenced item, not the activity wrapper.
        val item = if (validItem is ActivityItem) {
            validItem.refersTo
        } else {
            validItem
        }
        val showGroupHeading = groupItem != null
        val caption = item.captionItem

        // This branch always returns, so single-item franchises never reach the caption or type
        // dispatch below.
        if (item is FranchiseItem<*> && item.showAsSingleItem) {
            @Suppress("UNCHECKED_CAST")
            val franchiseItem = item as FranchiseItem<FeedItem>
            // Skip section links the user already has and is subscribed to
            val sectionLinkModels = franchiseItem.items
                .filterIsInstance<SectionLinkItem<FeedItem>>()
                .filterNot {
                    // A link is dropped only if the user's record finds the section and reports it
                    // as followed; links to sections not found are kept.
                    FlipboardManager.instance.get().getUser()
                        .findSectionByRemoteId(it.sectionLink.remoteId)?.isFollowing() == true
                }
                .map { SectionLinkItemModel(it, false) }
            // Null comes back both when every link was filtered out and when groupType is neither
            // of the two recognized strings.
            if (sectionLinkModels.isNotEmpty()) {
                return when (franchiseItem.groupType) {
                    "recommendedTopics" -> {
                        RecommendedTopicsItem(franchiseItem, sectionLinkModels)
                    }
                    "recommendedMagazines" -> {
                        RecommendedMagazinesItem(franchiseItem, sectionLinkModels)
                    }
                    else -> null
                }
            }
            return null
        }

        // Captions take precedence over type dispatch except for section covers and grouped items.
        // For example, an ungrouped ImageItem with a caption becomes a CaptionPackageItem, not an
        // ImagePackageItem.
        if (item !is SectionCoverItem && !showGroupHeading && caption != null) {
            return CaptionPackageItem(caption, item, size, number, showGroupHeading)
        }

        return when (item) {
            is SectionCoverItem -> {
                // Checked first, so a dynamic-with-today section gets the header variant even if
                // it is also a bundle.
                if (section.isDynamicWithToday) {
                    SectionCoverHeaderPackageItem(item as SectionCoverItem)
                } else if (section.isBundle() || nglFeedConfig != null) {
                    // Private only for a bundle with a signed-in user; a section that qualifies
                    // only through nglFeedConfig is never private.
                    val isPrivate = section.isBundle() && !FlipboardManager.instance.get().getUser().isAnonymous()
                    // A top-level section gets the full cover; a section with a parent gets the
                    // cover header model.
                    if (parentSection == null) {
                        SectionCoverPackageItem(
                            item as SectionCoverItem,
                            isPrivate,
                            nglFeedConfig?.hideHeaderBrackets == true
                        )
                    } else {
                        CoverHeaderItemModel(
                            item,
                            isPrivate
                        )
                    }
                } else {
                    // Any other section falls back to the magazine cover, which may suppress its
                    // image.
                    MagazineSectionCoverPackageItem(
                        item as SectionCoverItem,
                        shouldSuppressMagazineSectionCoverImage
                    )
                }
            }

            is SectionLinkItem -> {
                // The image variant is used only for storyboard links at sizes other than Small
                // and Medium.
                if (item.isStoryboardSection && size != ValidItem.Size.Small && size != ValidItem.Size.Medium) {
                    StoryboardItemWithImage(item, showGroupHeading)
                } else {
                    SectionLinkItemModel(item, showGroupHeading)
                }
            }

            is StatusItem -> {
                // The item's own style wins, and the group's style is the fallback. For example, a
                // null style inside a group styled "intro" yields an IntroPackageItem.
                val style = item.style ?: groupItem?.style
                when (style) {
                    "intro" -> IntroPackageItem(item)
                    else -> CaptionPackageItem(item, null, size, number, showGroupHeading)
                }
            }

            is ImageItem -> {
                // Only image and carousel items receive the parent width and height.
                ImagePackageItem(
                    item as ImageItem,
                    size,
                    showGroupHeading,
                    width,
                    height
                )
            }

            is VideoItem -> {
                VideoPackageItem(
                    item as VideoItem,
                    size,
                    showGroupHeading
                )
            }

            is AudioItem, is AlbumItem, is PostItem -> CarouselItemModel(
                item,
                size,
                number,
                isInGroup = showGroupHeading,
                parentWidth = width,
                parentHeight = height
            )

            // Unsupported item types are reported and skipped
            else -> {
                // The problem is recorded rather than thrown, so one bad item drops out of the
                // feed without stopping the build.
                CrashReporter.recordException(
                    IllegalArgumentException("Couldn't create package item for item of type ${item.javaClass}")
                )
                null
            }
        }
    }
}
